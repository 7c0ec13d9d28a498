/*
 * Started service that downloads files over HTTP one at a time on a background HandlerThread. Each
 * start intent carries url, filename, component and an optional resume flag in its extras;
 * onStartCommand queues it, and the handler downloads it and then calls stopSelf with that start
 * id. Progress and results go to bfgDownloadDb keyed by url, and a NOTIFY broadcast follows each
 * written chunk and the end of each download. A stop request read from the database ends a
 * transfer between chunks.
 */
package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class bfgDownloadService extends Service {
    
	private DownloadHandler		m_downloadHandler = null;
	private bfgDownloadDb		m_downloadDb = null;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public void onCreate() {
		Log.v("bfgDownloadService", "service created");
		
		// The database is opened here, before any message is handled, and closed in onDestroy; the
		// handler uses it on its own thread.
		m_downloadDb = new bfgDownloadDb(this);
		m_downloadDb.open();
		
		HandlerThread thread = new HandlerThread("bfgDownloadService");
		thread.setPriority(Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
        
		m_downloadHandler = new DownloadHandler(thread.getLooper());
	}

    @Override
    public void onDestroy() {
    	m_downloadDb.close();
    	m_downloadDb = null;
    	m_downloadHandler.getLooper().quit();

		Log.v("bfgDownloadService", "service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {  
            Message msg = m_downloadHandler.obtainMessage();  
            msg.arg1 = startId;  
            msg.obj = intent;  
            m_downloadHandler.sendMessage(msg);  
        } 
        
        // START_STICKY asks the system to recreate the service after it is killed; a null intent
        // from such a restart is skipped above.
        return START_STICKY;
    }    
    
    private final class DownloadHandler extends Handler {
    	
    	public DownloadHandler(Looper looper) {
    		super(looper);
    	}
			
		/**
		 * Status codes written for a url: 0 while running, 1 finished, 2 failed, 3 stopped on
		 * request. The entry is inserted first, so a failed connection still leaves a record with
		 * status 2.
		 */
		public void downloadFile(String url, String filename, boolean resume, String component) {
	    	boolean bStopped = false;
	    	boolean bFinished = false;
	    	
	    	m_downloadDb.insertDownload(url, filename, component);
	    	m_downloadDb.setDownloadStatus(url, 0);
	    	
	    	try {
	    		HttpResponse		httpResponse;
            	HttpClient			httpClient;
	    		HttpGet				httpGet;
	    		File				file = new File(filename);
	    		BufferedInputStream	inStream;
	    		FileOutputStream	outStream;
	    		// Reads go in chunks of up to 128 KiB.
	    		byte[]				downloadBuffer = new byte[131072];
	    		int					readCount = 0;
	    		
	    		Log.v("bfgDownloadService", "begin downloading " + url + " to " + filename + ", resume: " + resume);        				
	    		
	    		HttpParams httpParams = new BasicHttpParams();
	    		// Allows 3 seconds to connect and 5 seconds of silence while reading before the
	    		// request fails.
	    		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
	    		HttpConnectionParams.setSoTimeout(httpParams, 5000);
	    		httpClient = new DefaultHttpClient(httpParams);
            	
	            httpGet = new HttpGet(new URI(url));
	            if (resume == false) {
	            	// Without resume, any existing file is discarded. The stream below appends a
	            	// partial reply, so a resumed download continues after the bytes already on
	            	// disk. For example, 40000 bytes sends "Range: bytes=40000-".
	            	file.delete();
	            } else {
	            	if (file.exists()) {
	            		long fileLength = file.length();
	            		httpGet.addHeader("Range", "bytes=" + fileLength + "-");
	                	Log.v("bfgDownloadService", "resume downloading " + url + " at position " + fileLength);
	            		// The stored size starts at the bytes already on disk.
	            		m_downloadDb.setDownloadSize(url, (int)file.length());
	            	}
	            }
	            
	            httpResponse = httpClient.execute(httpGet);
	            int statusCode = httpResponse.getStatusLine().getStatusCode();
	            // Any 2xx code counts as success; for other codes the loop below reads nothing.
	            boolean bSuccess = (statusCode >= 200 && statusCode <= 299);
	            inStream = new BufferedInputStream(httpResponse.getEntity().getContent());
	            // Only a success body is written: a partial reply continues after the bytes on disk,
	            // any other success is the whole file and replaces them. An error body leaves the file
	            // as it is.
	            outStream = new FileOutputStream(file, statusCode == HttpStatus.SC_PARTIAL_CONTENT || !bSuccess);
	            
	            do {
	            	readCount = bSuccess ? inStream.read(downloadBuffer) : -1;
	            	if (readCount > 0) {
	            		outStream.write(downloadBuffer, 0, readCount);
	            		// The stop flag and stored size are refreshed after each chunk; the size
	            		// is the file's length, which includes bytes kept from an earlier partial
	            		// download.
	            		bStopped = (m_downloadDb.getDownloadStopRequest(url) != 0);
	            		m_downloadDb.setDownloadSize(url, (int)file.length());						            	
	            		sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
	            		if (bStopped) {
	            			Log.v("bfgDownloadService", "stop requested for " + url);
	            		}
						
	            	}
	            } while (readCount > 0 && !bStopped);
	            
	            // When the loop ended on a stop request, the rest of the response is abandoned by
	            // aborting the request.
	            if (bStopped && readCount != 0) {
	            	httpGet.abort();
	            }
	            else {
	            	if (bSuccess || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) { // the file's already downloaded
	            		bFinished = true;
	            		Log.v("bfgDownloadService", "successfully downloaded " + url);
	            	}
	            	else if (!bStopped) 
	            		Log.v("bfgDownloadService", "error downloading " + url + ", status code: " + statusCode);
	            	else
	            		httpGet.abort();
	            }
	            
	            outStream.close();
	            inStream.close();            	
	    	}
	    	catch (Exception e) {		
	    		if (bStopped) {
	    			Log.v("bfgDownloadService", "download stopped for " + url);
	    		} else {
	    			Log.v("bfgDownloadService", "error dowloading " + url + ": " + e.toString());
	    		}
			}
	    	
	    	if (bStopped) {
	    		// The stop request is cleared once handled, so a later download of the same url is
	    		// not stopped at its first chunk.
	    		m_downloadDb.setDownloadStopRequest(url, 0);
	    		m_downloadDb.setDownloadStatus(url, 3);	    			
	    	}
	    	else
	    		m_downloadDb.setDownloadStatus(url, (bFinished ? 1 : 2));	    			
	    	
            sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
		}
		
        @Override
        public void handleMessage(Message msg) {
        	Intent intent = (Intent) msg.obj;  
        	Bundle bundle = intent.getExtras();
        	if (bundle != null) {
        		String url = bundle.getString("url");
        		String filename = bundle.getString("filename");
        		String component = bundle.getString("component");
        		String resume = bundle.getString("resume");
        		// Resume is taken only from the exact string "yes"; any other value or none starts
        		// the file from scratch.
        		boolean bResume = (resume != null && resume.equals("yes"));
        		
        		if (url != null && filename != null && component != null)
        			downloadFile(url, filename, bResume, component);
        	}        		
        	
            // stopSelf with this start id stops the service only if no later start has arrived, so
            // queued downloads still run.
            stopSelf(msg.arg1);  
        }
    }
}
