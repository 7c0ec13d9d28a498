package com.telvator.bfglib;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Opens a downloaded zip file and extracts all of its entries into a folder, keeping the entries'
 * folders (e.g. ".icons/").
 */
public class bfgZip
{
	private static final String TAG = "bfgZip";

	/**
	 * null until zipOpenFile succeeds and again after zipCloseFile; unzipFileTo needs an open
	 * file.
	 */
	private ZipFile zipFile = null;

	/**
	 * Returns false when the file is missing or is not a zip.
	 */
	public boolean zipOpenFile(String fileName)
	{
		try
		{
			zipFile = new ZipFile(fileName);
			return true;
		}
		catch (IOException e)
		{
			Log.d(TAG, "cannot open " + fileName + ": " + e.toString());
			return false;
		}
	}

	/**
	 * Extracts every entry of the open zip under path, creating folders as needed. An existing
	 * file is replaced only when overwrite is true, otherwise it is kept. Returns false when an
	 * entry cannot be read or written.
	 */
	public boolean unzipFileTo(String path, boolean overwrite)
	{
		try
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Entry names use "/" and resolve under path, so "icons/a.png" lands in
				// path/icons/a.png.
				File target = new File(path, entry.getName());

				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				// A kept file is left as it is even if its content differs from the entry.
				if (target.exists() && !overwrite)
				{
					continue;
				}

				File parent = target.getParentFile();
				if (parent != null)
				{
					parent.mkdirs();
				}

				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try
				{
					IOUtils.copy(in, out);
				}
				finally
				{
					in.close();
					out.close();
				}
			}
			return true;
		}
		catch (IOException e)
		{
			// Stops at the first failing entry; files written before it stay on disk, and a partly
			// written one may remain.
			Log.d(TAG, "cannot unzip to " + path + ": " + e.toString());
			return false;
		}
	}

	public void zipCloseFile()
	{
		if (zipFile != null)
		{
			try
			{
				// A failed close is ignored; the reference is dropped either way.
				zipFile.close();
			}
			catch (IOException e)
			{
			}
			zipFile = null;
		}
	}
}
