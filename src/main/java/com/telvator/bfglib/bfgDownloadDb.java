package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The SQLite record of the background downloads, shared by bfgDownloadService (which writes the
 * progress) and the manager (which reads it while an activity is in the foreground). One row per
 * download, keyed by its url everywhere. Status: -1 recorded, 0 downloading, 1 finished, 2 failed,
 * 3 stopped; a stop request other than 0 asks the service to stop.
 */
public class bfgDownloadDb
{
	private static final String DATABASE_NAME 		= "bfgdownloads.db";
	private static final int DATABASE_VERSION 		= 1;
	private static final String TABLE_DOWNLOADS 	= "downloads";

	private static final String KEY_URL 			= "url";
	private static final String KEY_FILENAME 		= "filename";
	private static final String KEY_COMPONENT 		= "component";
	private static final String KEY_STATUS 			= "status";
	private static final String KEY_SIZE 			= "size";
	private static final String KEY_STOP_REQUEST 	= "stop_request";

	private final DatabaseHelper m_helper;
	/**
	 * Null until open() and again after close(); every query and update needs open() first.
	 */
	private SQLiteDatabase m_db = null;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " ("
					+ KEY_URL + " TEXT PRIMARY KEY, "
					+ KEY_FILENAME + " TEXT NOT NULL, "
					+ KEY_COMPONENT + " TEXT NOT NULL, "
					+ KEY_STATUS + " INTEGER NOT NULL DEFAULT -1, "
					+ KEY_SIZE + " INTEGER NOT NULL DEFAULT 0, "
					+ KEY_STOP_REQUEST + " INTEGER NOT NULL DEFAULT 0)");
		}

		/**
		 * Empty, so raising DATABASE_VERSION without filling this in leaves the existing table as
		 * it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public bfgDownloadDb(Context context)
	{
		m_helper = new DatabaseHelper(context);
	}

	public void open()
	{
		m_db = m_helper.getWritableDatabase();
	}

	public void close()
	{
		// Closing the helper closes the database it opened; open() opens it again.
		m_helper.close();
		m_db = null;
	}

	/**
	 * Records a download, not yet started, with no bytes and no stop request yet. The service calls this
	 * as it begins the url, so an earlier row of the same url is replaced.
	 */
	public void insertDownload(String url, String filename, String component)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		values.put(KEY_FILENAME, filename);
		values.put(KEY_COMPONENT, component);
		values.put(KEY_STATUS, -1);
		values.put(KEY_SIZE, 0);
		values.put(KEY_STOP_REQUEST, 0);
		// CONFLICT_REPLACE deletes the url's old row and inserts this one, so status, size and
		// stop request restart as well.
		m_db.insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeDownload(String url)
	{
		// With no row for the url nothing is deleted and no error is raised.
		m_db.delete(TABLE_DOWNLOADS, KEY_URL + " = ?", new String[] { url });
	}

	/**
	 * The urls of all recorded downloads.
	 */
	public ArrayList<String> getDownloads()
	{
		ArrayList<String> downloads = new ArrayList<String>();
		// Rows come back in no particular order.
		Cursor cursor = m_db.query(TABLE_DOWNLOADS, new String[] { KEY_URL }, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				downloads.add(cursor.getString(0));
			}
		}
		finally
		{
			cursor.close();
		}
		return downloads;
	}

	public String getDownloadComponent(String url)
	{
		// null when the url is not recorded.
		return getString(url, KEY_COMPONENT);
	}

	/**
	 * The status, or -1 when the url is not recorded.
	 */
	public int getDownloadStatus(String url)
	{
		return getInt(url, KEY_STATUS, -1);
	}

	public void setDownloadStatus(String url, int status)
	{
		setInt(url, KEY_STATUS, status);
	}

	/**
	 * An int, so only sizes below 2^31 bytes fit.
	 */
	public void setDownloadSize(String url, int size)
	{
		setInt(url, KEY_SIZE, size);
	}

	/**
	 * The stop request, or 0 when the url is not recorded.
	 */
	public int getDownloadStopRequest(String url)
	{
		return getInt(url, KEY_STOP_REQUEST, 0);
	}

	public void setDownloadStopRequest(String url, int stopRequest)
	{
		setInt(url, KEY_STOP_REQUEST, stopRequest);
	}

	private String getString(String url, String column)
	{
		String value = null;
		// The url is bound as an argument, not pasted into the SQL, so its characters match
		// literally.
		Cursor cursor = m_db.query(TABLE_DOWNLOADS, new String[] { column }, KEY_URL + " = ?", new String[] { url }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				value = cursor.getString(0);
			}
		}
		finally
		{
			cursor.close();
		}
		return value;
	}

	private int getInt(String url, String column, int defaultValue)
	{
		int value = defaultValue;
		Cursor cursor = m_db.query(TABLE_DOWNLOADS, new String[] { column }, KEY_URL + " = ?", new String[] { url }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				value = cursor.getInt(0);
			}
		}
		finally
		{
			cursor.close();
		}
		return value;
	}

	private void setInt(String url, String column, int value)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Updates nothing when the url has no row, so these values can only be set after
		// insertDownload.
		m_db.update(TABLE_DOWNLOADS, values, KEY_URL + " = ?", new String[] { url });
	}
}
