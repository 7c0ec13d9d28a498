/*
 * Checks bfgWebp decoding from a byte array and from a file path. Non-WebP data, truncated WebP
 * data and a missing file must each give null rather than throw.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class bfgWebpTest
{
	/** A lossless WebP (VP8L) of 3x2 pixels, all opaque 0x112233. */
	public static byte[] webp()
	{
		return new BigInteger("5249464620000000574542505650384c140000002f02400000a848233ad3ff000000000000000000", 16).toByteArray();
	}

	@Test
	public void decodesWebPDataAndFilesAndGivesNullForOtherData() throws Exception
	{
		Bitmap bitmap = bfgWebp.decodeWebPFromData(webp(), 1.0f);
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		// getPixel returns ARGB, so the expected value carries a full alpha byte; (2, 1) is the
		// bottom-right pixel of the 3x2 image.
		assertEquals(0xff112233, bitmap.getPixel(2, 1));

		File file = File.createTempFile("image", ".webp");
		FileOutputStream out = new FileOutputStream(file);
		out.write(webp());
		out.close();
		assertEquals(0xff112233, bfgWebp.decodeWebPFromFile(file.getPath()).getPixel(0, 0));

		// A RIFF header with a different form type must be rejected as not WebP.
		assertNull(bfgWebp.decodeWebPFromData("RIFF0000WAVEfmt not an image".getBytes("UTF-8"), 1.0f));
		// Keeping only the first 30 bytes cuts the image data short, so decoding must fail and
		// return null.
		assertNull(bfgWebp.decodeWebPFromData(java.util.Arrays.copyOf(webp(), 30), 1.0f));
		assertNull(bfgWebp.decodeWebPFromFile(file.getPath() + ".missing"));
	}
}
