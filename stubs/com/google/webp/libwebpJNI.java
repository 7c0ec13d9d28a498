// Stand-in for the libwebp JNI binding (com.google.webp.libwebpJNI), whose native library is not
// built here. It hands the decoding to the pure-Java WebP reader of
// com.twelvemonkeys.imageio:imageio-webp through javax.imageio, so images are really decoded.
package com.google.webp;

import android.util.Log;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * WebP header reading and decoding to ARGB bytes; width and height come back in one-element
 * arrays.
 */
public class libwebpJNI {
	private static final String TAG = "libwebpJNI";

	/**
	 * Returns 1 and fills width[0] and height[0] when the first dataSize bytes are a WebP image
	 * with a readable header, else 0.
	 */
	public int WebPGetInfo(byte[] data, int dataSize, int[] width, int[] height) {
		ImageReader reader = null;
		try {
			reader = openReader(data, dataSize);
			if (reader == null) {
				return 0;
			}
			width[0] = reader.getWidth(0);
			height[0] = reader.getHeight(0);
			return 1;
		} catch (IOException e) {
			Log.w(TAG, "WebPGetInfo: " + e);
			return 0;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
	}

	/**
	 * Decodes the first dataSize bytes to width*height*4 bytes, each pixel as A, R, G, B (not
	 * premultiplied), rows from the top; fills width[0] and height[0]. Returns null when the data
	 * is not a decodable WebP image.
	 */
	public byte[] WebPDecodeARGB(byte[] data, int dataSize, int[] width, int[] height) {
		ImageReader reader = null;
		try {
			reader = openReader(data, dataSize);
			if (reader == null) {
				return null;
			}
			BufferedImage image = reader.read(0);
			int w = image.getWidth();
			int h = image.getHeight();
			int[] argb = image.getRGB(0, 0, w, h, null, 0, w);

			ByteBuffer bytes = ByteBuffer.allocate(argb.length * 4);
			bytes.asIntBuffer().put(argb);

			width[0] = w;
			height[0] = h;
			return bytes.array();
		} catch (IOException e) {
			Log.w(TAG, "WebPDecodeARGB: " + e);
			return null;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
	}

	/** A WebP reader set on the data, or null when the data is not WebP. */
	private static ImageReader openReader(byte[] data, int dataSize) throws IOException {
		ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data, 0, dataSize));
		WebPImageReaderSpi spi = new WebPImageReaderSpi();
		if (!spi.canDecodeInput(stream)) {
			return null;
		}
		ImageReader reader = spi.createReaderInstance();
		reader.setInput(stream);
		return reader;
	}
}
