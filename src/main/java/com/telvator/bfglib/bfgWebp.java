/*
 * Decodes WebP bytes into an ARGB_8888 Android Bitmap through the libwebp JNI binding, and offers
 * a file wrapper that reads the bytes first and then decodes them at scale 1.0. Any exception
 * raised while decoding is swallowed and null is returned instead.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.webp.libwebpJNI;

import java.nio.ByteBuffer;

public class bfgWebp {
	private static final String TAG = "bfgWebp";
		
	public static android.graphics.Bitmap decodeWebPFromData(byte[] webpImage, float scale) {

		int[] width = new int[1];
		int[] height = new int[1];

		libwebpJNI webpJNI = new libwebpJNI();
		
		try {
			// WebPGetInfo writes the image size into width[0] and height[0] through the
			// one-element arrays, and a result of 0 means the bytes are not readable WebP.
			int isWebP = webpJNI.WebPGetInfo(webpImage, webpImage.length, width, height);
			
			if(0 == isWebP) {
				return null;
			}
			
			byte[] bitmapBytes = webpJNI.WebPDecodeARGB(webpImage, webpImage.length, width, height);
 
			if(null == bitmapBytes) {
				return null;
			}
			
			// Four bytes make one pixel, so a 2x2 image's 16 bytes become 4 ints, and ByteBuffer's
			// default big-endian order packs each group of four into one ARGB int.
			int[] bitmapPixels = new int[bitmapBytes.length / 4];

			ByteBuffer byteBuffer = ByteBuffer.wrap(bitmapBytes);
			
			byteBuffer.asIntBuffer().get(bitmapPixels);

			// A non-positive size skips bitmap creation and falls through to null.
			if(width[0] > 0 && height[0] > 0) {
				return android.graphics.Bitmap.createBitmap(bitmapPixels, width[0], height[0], android.graphics.Bitmap.Config.ARGB_8888);
			}
		}
		catch(Exception exception) {
		}
		
		return null;
	}

	public static android.graphics.Bitmap decodeWebPFromFile(String filePath) {
		byte[] data = bfgUtils.dataWithContentsOfExternalFile(filePath);
		if(data != null) {
			return decodeWebPFromData(data, 1.0f);
		}
		return null;
	}
	
}
