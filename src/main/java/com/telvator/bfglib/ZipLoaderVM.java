package com.telvator.bfglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Reads entries from a zip that initFromZipFile copies out of the package assets. zip_file_ is
 * assigned only there, so every lookup depends on that call having succeeded first.
 */
public class ZipLoaderVM {
	private ZipFile   zip_file_;
	private static final String TAG = "ZipLoaderVM";
	
	public void destroy() {
		try {
			if (zip_file_ != null)
				zip_file_.close();
		} catch (Exception e) {
		}
	}
		
	/**
	 * Returns content of a zip file entry as a byte array
	 *
	 * @param zip_entry_name	name of the zip entry
	 *
	 * @return	byte array of zip entry or null if the zip entry was not found
	 */
	public byte[] fileAddress(String zip_entry_name) {
		// Any exception while reading is swallowed, so null means either that the entry is missing
		// or that it could not be read.
		byte[] zip_bytes = null;	
		try {
			ZipEntry entry = zip_file_.getEntry(zip_entry_name);
			if (entry != null) {
				try (InputStream zip_stream = zip_file_.getInputStream(entry)) {
					zip_bytes = IOUtils.toByteArray(zip_stream);
				}
			}
		} catch (Exception e) {
		}
		
		return zip_bytes;
	}
	
	/**
	 * Returns content of a zip file entry as a Bitmap image
	 *
	 * @param image_filename_	name of the zip entry; its extension is replaced by png or jpg
	 *
	 * @return	Bitmap image of zip entry or null if the zip entry was not found
	 */
	public Bitmap fileAsImage(String image_filename_) {
		String[] extensions = {"png", "jpg"};
		String image_filename = image_filename_;
		// The last extension is dropped and replaced, so "logo.gif" is tried as "logo.png" and
		// then "logo.jpg". A name without a dot is used whole.
		int ext_pos = image_filename.lastIndexOf('.');
		String base = (ext_pos != -1) ? image_filename.substring(0, ext_pos) : null;
		if (base != null)
			image_filename = base;
		
		String zipentry = null;
		// png is tried before jpg and the first entry found wins; zipentry is reset so it stays
		// null when neither exists.
		for (String ext : extensions) {
			zipentry = image_filename + "." + ext;
			byte[] imgdata = fileAddress(zipentry);
			if (imgdata != null)
				break;
			zipentry = null;
		}

		Bitmap bitmap = null;
		if (zipentry != null) {
			byte[] imgdata = fileAddress(zipentry);
			bitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
		}
		return bitmap;
	}
	
	/**
	 * Sound data is not loaded from the zip file.
	 *
	 * @param sound_filename_	name of the zip file entry
	 *
	 * @return	always null
	 */
	public byte[] fileAsSoundData(String sound_filename_) {
		return null;
	}
	
	/**
	 * Returns content of a zip file entry as a string
	 *
	 * @param text_filename	name of the zip entry
	 *
	 * @return	string representation of zip entry or null if the zip entry was not found
	 */
	public String fileAsText(String text_filename) {
		byte[] zip_bytes = fileAddress(text_filename);
		if (zip_bytes == null) return null;
		// Bytes are decoded with the platform default charset.
		return new String(zip_bytes);
	}

	public String findDeviceAppropriateName(String filename) {
		return findDeviceAppropriateName(filename, null);
	}
	
	/**
	 * Returns first matching file name and extension for the device formats,
	 * trying language prefixes and then supported image types.
	 *
	 * @param filename_ name of the file and extension
	 * @param filepath_ directory to search, or null to search the zip file
	 *
	 * @return first matching filename and extension that exists, otherwise filename_
	 */
	public String findDeviceAppropriateName(String filename_, String filepath_) {
		// Extensions tried, in this order, only when the requested name has none.
		final String[] extensions = { "png", "webp", "jpg" };
		Vector<String> languagePrefixes = new Vector<String>();
		languagePrefixes.add("");
		languagePrefixes.add("en-");
		// The prefix search order is the preferred language, then no prefix, then "en-". For "fr"
		// that is "fr-", "", "en-". For "en" it is "" then "en-".
		String language = bfgUtils.userPreferredLanguage();
		if (!language.equals("en"))
			languagePrefixes.insertElementAt(language + "-", 0);

		String fileName = filename_;	
		String fileExt = null;
		int dot = filename_.lastIndexOf('.');
		if (dot != -1) {
			fileName = filename_.substring(0, dot);
			fileExt = filename_.substring(dot+1);
		}
		
		if (fileName == null)
			fileName = filename_;
		
		String[] formatters = bfgUtils.deviceAppropriateFormats();
		for (String languagePrefix : languagePrefixes) {
			for (String format : formatters) {
				if (fileExt == null) {
					for (String ext : extensions) {
						// Each format gets the base name and extension as its two arguments. With
						// a format of "%s.%s", language "fr" and name "logo", the first candidate
						// is "fr-logo.png".
						String candidate = String.format("%s%s", languagePrefix, String.format(format, fileName, ext));
						String file = checkCacheAndZip(candidate, filepath_);
						if (file != null) return candidate;
					}				
				} else {
					String candidate = String.format("%s%s", languagePrefix, String.format(format, fileName, fileExt));
					String file = checkCacheAndZip(candidate, filepath_);
					if (file != null) return candidate;
				}
					
			}
		}
		
		// When nothing matches, the name comes back unchanged even if no such file exists.
		return filename_;
	}
	
	/**
	 * Helper method for final check of file name match. The code can search in a directory
	 * or in the zip file.
	 *
	 * @param filename_ name and extension of the file
	 * @param filepath_ directory to search, or null to search the zip file
	 *
	 * @return file name if found, otherwise null
	 */
	public String checkCacheAndZip(String filename_, String filepath_) {
		// A null path searches the zip; otherwise the name is joined to the path with "/".
		if(filepath_ == null){
			ZipEntry zip_entry = zip_file_.getEntry(filename_);
			if (zip_entry != null) return filename_;
		} else {
			File checkfile = new File(filepath_ + "/" + filename_);
			if (checkfile.exists()) return filename_;
		}
		
		return null;
	}
	
	/**
	 * Returns content of a zip file entry as an input stream
	 *
	 * @param image_filename	name of the zip entry
	 *
	 * @return	input stream of zip entry or null if the zip entry was not found
	 */
	public InputStream getImageStream(String image_filename) {
		// The caller owns the returned stream and must close it.
		InputStream zip_stream = null;
		try {
			ZipEntry entry = zip_file_.getEntry(image_filename);
			if (entry != null)
				zip_stream = zip_file_.getInputStream(entry);
		} catch (Exception e) {
		}
		
		return zip_stream;
	}
	
	/**
	 * Loads a zip file from our package assets directory.
	 *
	 * @param filename_	name of the zip file to load in package assets directory
	 *
	 * @return	true if file was found within package and successfully loaded
	 */
	public boolean initFromZipFile(String filename_) {
		try {
			// The asset is opened, and its local copy named, without the first seven characters, so
			// "assets/data.zip" is read and stored as "data.zip". A shorter name throws and the
			// method returns false.
			String outfile = filename_.substring(7); // strip off assets/ prefix
			Context context = bfgManager.getBaseContext();
			AssetManager assets = context.getAssets();
			InputStream zip_stream = assets.open(outfile);
			// The asset is copied to private app storage because ZipFile needs a real file path.
			// MODE_PRIVATE replaces any earlier copy with the same name.
			FileOutputStream outstream = context.openFileOutput(outfile, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int len;
			while ((len = zip_stream.read(buf)) != -1) {
				outstream.write(buf, 0, len);
			}
			zip_stream.close();
			outstream.flush();
			outstream.close();

			// zip_file_ changes only after the whole copy succeeded; on any failure it keeps its
			// previous value. A previous zip is closed once the new one is open.
			ZipFile zip_file = new ZipFile(context.getFilesDir() + "/" + outfile);
			destroy();
			zip_file_ = zip_file;
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Returns content of a zip file entry as a JSON Object
	 *
	 * @param json_filename	name of the zip entry
	 *
	 * @return	Hashtable representation of zip entry
	 */
	public Hashtable<String,Object> objectFromJSONFile(String json_filename) {
		String data_string = fileAsText(json_filename);
		return bfgSettings.readFromJSON(data_string, null);
	}
}
