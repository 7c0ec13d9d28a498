/*
 * Base for users of downloaded packages: it gives the folder a package is unpacked into and the
 * files still needed there, and loads JSON and images with fallbacks to a bundled default zip or
 * to app resources. The default zip is opened once into a static loader shared by all instances.
 * After unpacking, the package manager calls getActiveFiles to prune the folder, then calls
 * updated.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class bfgPackageConsumer {
	public final static String kIconsHiddenFolder = ".icons";
	public static final String BFG_DEFAULT_AD_PACKAGE = "bfgads_bundlepackage.zip";
	private static final String TAG = bfgPackageConsumer.class.getSimpleName();
	
	protected static ZipLoaderVM defaultPackage_zipFile = null;
	
	
	/**
	 * Only the first instance opens the bundled zip; later ones reuse the static loader.
	 */
	public bfgPackageConsumer() {
		if(defaultPackage_zipFile == null) {
			String packagePath = bfgUtils.fullPathFromBundle(BFG_DEFAULT_AD_PACKAGE);
			
			defaultPackage_zipFile = new ZipLoaderVM();
			if(!defaultPackage_zipFile.initFromZipFile(packagePath)){
			}
		}
	}
	
	private Hashtable<String, Object> loadFileAsTextFromDefaultPackage(String name) {
		String data = defaultPackage_zipFile.fileAsText(name);
		return bfgSettings.readFromJSON(data, null);
	}
	
	/**
	 * Returns null on any read or parse failure, including a missing file, which callers take as
	 * the cue to fall back.
	 */
	private Hashtable<String, Object> loadJSON(String name){
		Hashtable<String, Object> ret = null;
		
		File path = new File(this.getPackagePath(), name);
		
		try (FileInputStream fis = new FileInputStream(path)) {
			byte[] buf = bfgUtils.dataFromInputStream(fis);
			String strData = new String(buf, "UTF-8");
			
			ret = bfgSettings.readFromJSON(strData, null);
		} catch (FileNotFoundException e) {
			
		} catch (UnsupportedEncodingException e) {
			
		} catch (Exception e){
			//json improperly formatted
		}
		
		return ret;
	}
	
	/**
	 * Null means no file list, so the manager keeps every file in the package folder.
	 */
	public Vector<String> getActiveFiles() {
		return null;
	}
	
	// default package path is the external cache directory
	public String getPackagePath() {
		return bfgUtils.getExternalCachePath();
	}
	
	public Bitmap loadImage(String fileName) {
		return bfgUtils.loadImageFromZipFile(defaultPackage_zipFile, fileName, 1.0f, this.getPackagePath());
	}
	
	/**
	 * Keeps the downloaded JSON only when key maps to a non-empty Vector; a missing key, a
	 * non-list value, an empty list or an unreadable file all fall back to the same-named file in
	 * the default zip.
	 */
	public Hashtable<String, Object> loadJSONUseDefaultIfKeyNonexistentOrEmpty(String name, String key) {
		Hashtable<String, Object> json = this.loadJSON(name);
		Hashtable<String, Object> json_obj = null;
		if(json != null) {
			
			boolean keyExists = json.keySet().contains(key);
			Object value = json.get(key);
			boolean isVector = value instanceof Vector;
			boolean isEmpty = false;
			if(isVector){
				isEmpty = ((Vector<?>)value).isEmpty();
			}
			if(keyExists && isVector && isEmpty == false) {
				json_obj = json;
			}else{
				json_obj = this.loadFileAsTextFromDefaultPackage(name);
			}
		} else {
			json_obj = this.loadFileAsTextFromDefaultPackage(name);
		}
		return json_obj;
	}
	
	public Hashtable<String, Object> loadJSONUseDefaultOnException(String name){
		Hashtable<String, Object> json_obj = loadJSON(name);
		if(json_obj == null) {
			// For name "ads.json" and store name "Web" this loads the resource "ads_web".
			json_obj = bfgUtils.getJSONObjectFromRes(name.replace(".json", "") + "_" + bfgPurchase.sharedInstance().getAppstoreName().toLowerCase());
		}
		return json_obj;
	}
	
	public void updated(){
	}
}
