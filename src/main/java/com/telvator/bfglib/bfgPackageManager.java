/*
 * Downloads package zips one at a time from a FIFO queue, unpacks each into its consumer's folder,
 * and prunes files the consumer no longer lists. addPackage starts the loop only when the queue
 * was empty. downloadOperation opens the head's file and starts a connection. The connection's
 * callbacks write chunks, close the file, unzip and pop the head, then post the next run to
 * mHandler. The data, error and finish callbacks all act on the head of packages, so only one
 * download may be in flight. A package gets up to three attempts, the last for the full package; a
 * failed unzip or a missing asset re-queues it at the tail.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Vector;

public class bfgPackageManager implements bfgURLConnectionListener {
        private static final int MAX_RETRY_COUNT = 3;
	private static final String TAG = bfgPackageManager.class.getSimpleName();
	 
	private static bfgPackageManager z_sharedInstance = null;
	 
	private Vector<bfgPackage> packages;
        /**
         * Handler() binds to the creating thread's Looper, so downloads are started on that
         * thread.
         */
        private Handler mHandler;
        private Runnable mDownloadInvoker = new Runnable() {
            @Override
            public void run() {
                downloadOperation();
            }
        };
		
	public bfgPackageManager() {
            packages = new Vector<bfgPackage>();
            mHandler = new Handler();
        }
	
	/**
	 * If the queue already had entries, the running download's completion moves on to this one, so
	 * no second run is posted. Re-adding a package still at the head appends a second reference;
	 * connectionDidFinishLoading then removes the head copy, leaving the re-added one at the tail
	 * with its retry count kept.
	 */
	private void addPackage(bfgPackage _package) {
		packages.add(_package);
		
		if(packages.size() == 1) {
			downloadNextPackage();
		}
	}
	
	/**
	 * An active file counts as present if the folder holds its name or its changeExtension(...,
	 * "webp") form. The first missing one switches the package to the full URL and re-queues it,
	 * and nothing is deleted. When all are present, every other file in the folder is deleted.
	 */
	private boolean cleanupCache(bfgPackage _package) {
		boolean ret_value = false;
		
		Vector<String> activeFiles = _package.getconsumer().getActiveFiles();
			
		if(activeFiles != null) {				
			File packageDir = new File(_package.getconsumer().getPackagePath());
			File files[] = packageDir.listFiles();
			HashSet<String> allAssets = new HashSet<String>();
			HashSet<String> activeAssets = new HashSet<String>();
			
			for(int i = 0; i < files.length; ++i) {
				allAssets.add(files[i].getName());
			}
			
			for(int i = 0; i < activeFiles.size(); ++i) {
				activeAssets.add(activeFiles.get(i));
			}
			
			Object[] activeFileArray = activeAssets.toArray();
			boolean differenceFound = false;
			// if any active file is missing locally, queue a full package download
			for(int i = 0; i < activeFileArray.length && ret_value == false && differenceFound == false; ++i) {
				String assetName = activeFileArray[i].toString();
				String assetNameWebp = bfgUtils.changeExtension(assetName, "webp");
				
				if(!allAssets.contains(assetName) && !allAssets.contains(assetNameWebp)) {
					setPackageFull(_package);
					addPackage(_package);
					differenceFound = true;
				}else{
					// Removing both forms leaves only unreferenced files in allAssets for the
					// deletion pass.
					allAssets.remove(assetName);
					allAssets.remove(assetNameWebp);
				}
			}
				
			// were there any old files to cleanup?
			if(differenceFound == false) {
				Object[] unusedFileArray = allAssets.toArray();
				
				for(int i = 0; i < unusedFileArray.length; ++i) {
					String unusedFile = unusedFileArray[i].toString();
					
					bfgUtils.deleteFile(_package.getconsumer().getPackagePath() + "/" + unusedFile);
				}
				
				ret_value = true;
			}
		} else {
			ret_value = true;
		}
		
		return ret_value;
	}
        
        private void downloadNextPackage() {
            // Runs downloadOperation later through the handler instead of inline, so it never
            // executes inside the calling callback.
            mHandler.post(this.mDownloadInvoker);
        }
	
	/**
	 * Each run counts one attempt for the head. Runs one and two use the URL as given, and run
	 * three adds full_package=true. Run four finds a count of 4, drops the package and recurses to
	 * try the next one in the same run.
	 */
	private void downloadOperation() {
			
		if(packages.size() > 0) {
                    bfgPackage _package = packages.get(0);
			
                    _package.setretryCount(_package.getretryCount() + 1);
			
                    if(_package.getretryCount() > MAX_RETRY_COUNT) {
                        packages.remove(0);
				
                        downloadOperation();
                    } else {
                        if(_package.getretryCount() == MAX_RETRY_COUNT) {
                            setPackageFull(_package);
                        }
                        
                        File dir = new File(bfgUtils.stringByDeletingLastPathComponent(_package.getfilename()));
                        
                        boolean dirOK = dir.exists();
			     
                        if(!dirOK) {
                            dirOK = dir.mkdirs();
                        }
				 
                        if(!dirOK) {
                            // A folder that cannot be created drops every queued package, not just
                            // the head.
                            packages.clear();
                        } else {
                            OutputStream outputStream = null;
							
                            if(_package.getoutputStream() == null) {
                                try {
                                    _package.setoutputStream(new FileOutputStream(_package.getfilename()));
                                } catch(Exception e) {
                                }
                            }
                            
                            outputStream = _package.getoutputStream();

                            // If the file cannot be opened, no connection starts and the attempt
                            // counts as failed, so the queue moves on once its attempts are used.
                            if(outputStream != null) {
                                bfgURLConnection conn = new bfgURLConnection(_package.geturl(), this);
                                conn.start();
                            } else {
                                downloadNextPackage();
                            }
                        }
                    }
                }
            }
	
	/**
	 * Appends the flag only once, so repeated calls leave the URL unchanged; it is joined with &,
	 * so it extends an existing query string.
	 */
	private void setPackageFull(bfgPackage _package) {
            String url = _package.geturl();
		
            if(url.indexOf("&full_package=true") == -1) {
                _package.seturl(url + "&full_package=true");
            }
        }
	 
	/**
	 * The first call creates the manager and its Handler, so it must come from a thread with a
	 * Looper.
	 */
	public static bfgPackageManager sharedInstance() {
            if (z_sharedInstance == null) {
                z_sharedInstance = new bfgPackageManager();
            }
                          
            return z_sharedInstance;
        }
	
	/**
	 * On success the zip is deleted, the folder pruned and the consumer told through updated. If
	 * the zip cannot be opened or extracted, the package is re-queued at the tail with its attempt
	 * count kept. A null package path neither succeeds nor re-queues, so that package is dropped
	 * when the head is removed.
	 */
	private void unzipFile(bfgPackage _package) {
		boolean success = false;
		bfgZip zip = new bfgZip();
		boolean open = zip.zipOpenFile(_package.getfilename());
		
		if(open == true) {
			String _package_path = _package.getconsumer().getPackagePath();
			
			if(_package_path != null) {
				
				if(zip.unzipFileTo(_package_path, true)) {
					success = true;
				} else {
					addPackage(_package);
				}
			}
			
			zip.zipCloseFile();
		} else {
			addPackage(_package);
		}
		
		if(success) {
			bfgUtils.deleteFile(_package.getfilename());
			cleanupCache(_package);
			_package.getconsumer().updated();
		} 
	}
	
	/**
	 * Wraps url and consumer in a new package with zero attempts and queues it.
	 */
	public void addPackage(String url, bfgPackageConsumer consumer) {
            bfgPackage _package = new bfgPackage(url, consumer);
		
            addPackage(_package);
        }
	
	/**
	 * The status is only logged; nothing here stops the data callback from writing the body.
	 */
	public void connection(bfgURLConnectionInterface connection, int statusCode) {
		if (statusCode != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "connection didReceiveResponse bad status Code = " + statusCode);
		}
	}

	/**
	 * A connection error does not remove the head package, so the next run retries it and uses up
	 * its attempts. Its file is closed, so a retry writes it anew and a dropped package leaves
	 * none open.
	 */
	public void connection(bfgURLConnectionInterface connection, String message) {	
		if((packages.size() > 0) && (packages.get(0).getoutputStream() != null)) {
			bfgPackage _package = packages.get(0);
			try {
				_package.getoutputStream().close();
			} catch (Exception e) {
			}
			_package.setoutputStream(null);
		}
		downloadNextPackage();
	}

	/**
	 * Appends each chunk to the head's file; write errors are swallowed, so a broken file is
	 * noticed only when unzipping fails.
	 */
	public void connection(bfgURLConnectionInterface connection, byte[] buf) {
            try {
                if((packages != null) && (packages.size() > 0)) {
                        bfgPackage _package = packages.get(0);			

                        if(_package.getoutputStream() != null) {
                            _package.getoutputStream().write(buf);
                            _package.getoutputStream().flush();
                        }
                }
            } catch (Exception e) {
            }
	}

        @Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
            if((packages != null) && (packages.size() > 0)) {
                bfgPackage _package = packages.get(0);
		
                if(_package.getoutputStream() != null) {
                    try {
                        _package.getoutputStream().close();
                        _package.setoutputStream(null);
                        } catch (Exception e) {
                    }
                }
		
                unzipFile(_package);

                // unzipFile may have appended this package again, so the head is removed only
                // after it, leaving any re-queued copy at the tail.
                packages.remove(0);
            }

            downloadNextPackage();
	}

	public Vector<bfgPackage> getpackages() {
		return packages;
	}
}
