package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConcreteConnectionProvider;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue of session and survey data for the reporting service (the "reporting_service" debug
 * setting, else the default server). Entries are sent one at a time, oldest first, each as a
 * form POST; an entry leaves the queue only when the server answered 200. The queue is kept in
 * bfgSettings, so entries a run could not send go out with the next run's first send.
 */
public class bfgReportingQueue implements bfgURLConnectionListener
{
	private static final String TAG = "bfgReportingQueue";
	private static final String kQueueSetting = "reporting_queue";
	private static final String kDefaultServer = "https://sdkservices.vendor.example";
	private static final String kSessionURL = "VAR_SERVER/3/session.php";
	private static final String kSurveyURL = "VAR_SERVER/3/survey.php";
	private static final String kEntryType = "type";
	private static final String kEntryData = "data";
	private static final String kTypeSession = "session";
	private static final String kTypeSurvey = "survey";

	private bfgURLConcreteConnectionProvider mConnectionProvider;
	private Vector<Hashtable<String, Object>> mQueue;
	private Hashtable<String, Object> mSendingEntry;
	/**
	 * Volatile because it is written on the connection's background thread and read on the main
	 * thread.
	 */
	private volatile int mStatusCode;

	public bfgReportingQueue(bfgURLConcreteConnectionProvider connectionProvider)
	{
		mConnectionProvider = connectionProvider;
		// Works on a copy of the stored list. With nothing stored, the queue starts empty.
		mQueue = new Vector<Hashtable<String, Object>>(bfgSettings.getDictionaryArray(kQueueSetting, new Vector<Hashtable<String, Object>>()));
	}

	/**
	 * Queues a session's data table. The table is kept, not copied: the caller fills it after
	 * this call, and it is stored and sent as it is at the next sendLogSessionData.
	 */
	public void addToQueue(Hashtable<String, Object> sessionData)
	{
		// Not stored yet: the entry reaches bfgSettings only at the next sendLogSessionData.
		mQueue.add(makeEntry(kTypeSession, sessionData));
	}

	/**
	 * Stores the queue, then sends its entries unless a send is already running, which goes on
	 * through the rest of the queue by itself. Nothing is sent while the queue is empty.
	 */
	public void sendLogSessionData()
	{
		// Stored before sending, so entries queued since the last store are kept even if no answer
		// ever arrives.
		bfgSettings.set(kQueueSetting, mQueue);
		bfgSettings.write();

		// A non-null entry means a request is running. Its 200 answer sends the rest of the queue.
		if (mSendingEntry == null)
		{
			sendNextEntry();
		}
	}

	/**
	 * Queues the survey answers ("1" or "0" each, and the player's comment) and sends them with
	 * the rest of the queue.
	 */
	public void sendSurveyData(String sv1, String sv2, String sv3, String feedback)
	{
		Hashtable<String, Object> surveyData = new Hashtable<String, Object>();
		surveyData.put("sv1", sv1);
		surveyData.put("sv2", sv2);
		surveyData.put("sv3", sv3);
		surveyData.put("feedback", feedback);
		mQueue.add(makeEntry(kTypeSurvey, surveyData));

		sendLogSessionData();
	}

	private Hashtable<String, Object> makeEntry(String type, Hashtable<String, Object> data)
	{
		Hashtable<String, Object> entry = new Hashtable<String, Object>();
		entry.put(kEntryType, type);
		entry.put(kEntryData, data);
		return entry;
	}

	/**
	 * Posts the oldest entry: the URL carries the standard app and device fields, the body the
	 * entry's fields, a list field (a Vector) written as "a, b" like the other list fields.
	 */
	private void sendNextEntry()
	{
		if (mQueue.isEmpty())
		{
			return;
		}

		// The entry stays in the queue while it is sent. Only a 200 answer removes it.
		mSendingEntry = mQueue.firstElement();

		String type = (String)mSendingEntry.get(kEntryType);
		Hashtable<String, Object> data = (Hashtable<String, Object>)mSendingEntry.get(kEntryData);

		Hashtable<String, Object> fields = new Hashtable<String, Object>();
		// Only Vectors are flattened. For example, a Vector of "a", "b" and "c" becomes "a, b, c".
		// Other values go as they are.
		for (String key : data.keySet())
		{
			Object value = data.get(key);
			if (value instanceof Vector)
			{
				StringBuilder list = new StringBuilder();
				for (Object item : (Vector<?>)value)
				{
					if (list.length() > 0)
					{
						list.append(", ");
					}
					list.append(item);
				}
				value = list.toString();
			}
			fields.put(key, value);
		}

		// Any type other than survey, including none, posts to the session URL.
		String url = bfgUtils.standardizeGetURL("reporting_service", kDefaultServer, kTypeSurvey.equals(type) ? kSurveyURL : kSessionURL);

		// Reset so that a request that never reports a status counts as not 200, and its entry is
		// kept.
		mStatusCode = 0;
		bfgURLConnectionInterface connection = mConnectionProvider.connectionWithURL(url, this);
		// False because the standard fields already travel in the URL's query.
		connection.setHTTPBody(bfgUtils.standardizePostPayload(false, fields));
		connection.start();
	}

	//*********** bfgURLConnectionListener Methods
	public void connection(bfgURLConnectionInterface connection, int statusCode)
	{
		// Called on the connection's background thread; read when the request has finished.
		mStatusCode = statusCode;
	}

	/**
	 * The request failed: the entry stays first in the queue, and the next sendLogSessionData
	 * tries it again.
	 */
	public void connection(bfgURLConnectionInterface connection, String errorMessage)
	{
		Log.d(TAG, "Reporting request failed: " + errorMessage);
		// Clearing the entry lets the next sendLogSessionData start a request again.
		mSendingEntry = null;
	}

	public void connection(bfgURLConnectionInterface connection, byte[] data)
	{
	}

	/**
	 * A 200 answer takes the entry off the stored queue and sends the next one. Any other status
	 * keeps it, like a failed request.
	 */
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{
		Hashtable<String, Object> sentEntry = mSendingEntry;
		mSendingEntry = null;

		if (mStatusCode != HttpURLConnection.HTTP_OK)
		{
			Log.d(TAG, "Reporting request answered " + mStatusCode);
			return;
		}

		// remove() drops the first equal entry. That is the one sent, since it was first in the
		// queue.
		mQueue.remove(sentEntry);
		bfgSettings.set(kQueueSetting, mQueue);
		bfgSettings.write();

		sendNextEntry();
	}
	//*********** END: bfgURLConnectionListener Methods
}
