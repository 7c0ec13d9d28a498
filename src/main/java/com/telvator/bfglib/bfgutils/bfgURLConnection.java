/*
 * Runs one HTTP request on an AsyncTask background thread: a POST with a form-encoded body when a
 * body is set, a HEAD request that collects the response headers after setHEADOnly, and otherwise
 * a plain request whose body is read on a 200 reply. sendPostData does the network work inside
 * doInBackground and leaves the payload, headers or an error message in fields, which
 * onPostExecute then hands to the listener. The listener also gets the response code straight from
 * the background thread as soon as it is read. setHTTPBody and setHEADOnly must be called before
 * start or startSynchronous, since the background task reads these fields once it runs.
 */
package com.telvator.bfglib.bfgutils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class bfgURLConnection extends AsyncTask<URL, Void, Void> implements bfgURLConnectionInterface
{
    private static final String TAG = "bfgURLConnection";

    private bfgURLConnectionListener mListener;
    private String mStrUrl;
    private String mPostBody;
    private String mErrorMessage;
    private byte[] mData;
    /**
     * Set by cancelConnection and checked only after the status is read and again in
     * onPostExecute, so a cancelled request still does its network I/O up to the status but no
     * listener method is called.
     */
    private boolean mCancelled;
    private Hashtable<String, String> mHeaders;
    private boolean mHeadOnly = false;

    /**
     * An EOF on attempts with retryCount 0 through 5 starts another attempt, so there are up to
     * seven attempts before the EOF is reported.
     */
    final static int MAX_RETRIES = 5;

    public bfgURLConnection(String url, bfgURLConnectionListener payloadListener)
    {
        mStrUrl = url;
        mPostBody = null;
        mListener = payloadListener;
    }

    public void start()
    {
        this.execute();
    }

    public void startSynchronous()
    {
        try
        {
            // Blocks the caller for up to five seconds; a timeout, interruption or task failure is
            // swallowed, so the task may still be running when this returns, and the listener is
            // still called later from onPostExecute.
            this.execute().get(5000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException e)
        {
        }
    }

    public void cancelConnection()
    {
        mCancelled = true;
    }

    public void setHTTPBody(String body)
    {
        mPostBody = body;
    }

    public String urlEncodeUTF8(String s) throws UnsupportedEncodingException
    {
        // Swaps & and = for markers, encodes the rest as UTF-8, then restores them, so "a=b c&d=é"
        // becomes "a=b+c&d=%C3%A9": keys and values are escaped while the pair structure survives.
        String encoded = URLEncoder.encode(s.replace("&", "__KV_SEPARATOR__").replace("=", "__KV_DELIM__"), "UTF-8");
        return encoded.replace("__KV_SEPARATOR__", "&").replace("__KV_DELIM__", "=");
    }

    protected void disconnect(HttpURLConnection connection)
    {
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    protected void sendPostData(int retryCount)
    {
        mErrorMessage = null;
        {
            HttpURLConnection connection = null;
            int responseCode = 0;

            boolean notDone = true;
            // Every path through the body leaves the loop after one pass; retries happen by
            // recursion in the EOF handler instead.
            while (notDone)
            {
                try
                {
                    URL url = new URL(mStrUrl);
                    connection = (HttpURLConnection)url.openConnection();

                    if (mHeadOnly) {
                        connection.setRequestMethod("HEAD");
                        connection.setRequestProperty("Accept-Encoding", "");
                    }
                    else if (mPostBody != null) {
                        connection.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body is
                        // streamed without a Content-Length header.
                        connection.setChunkedStreamingMode(0);
                        connection.setRequestProperty("content-type",
                                "application/x-www-form-urlencoded; charset=utf-8");
                        OutputStream out = new BufferedOutputStream(connection.getOutputStream());

                        String escapedBody = urlEncodeUTF8(mPostBody);
                        out.write(escapedBody.getBytes("UTF-8"));
                        out.flush();
                    }

                    // Reads the response status.
                    if (mHeadOnly) {
                        // Reading the status line sends the HEAD request; responseCode stays 0, so
                        // the listener receives 0 for HEAD requests.
                        connection.getHeaderField(0);
                    }
                    else {
                        responseCode = connection.getResponseCode();
                    }

                    if (mCancelled)
                        break;

                    mListener.connection(this, responseCode);

                    if (mHeadOnly) {
                        mHeaders = new Hashtable<String, String>();
                        // Index 0 is the status line, so collection starts at 1 and stops at the
                        // first null value; a field with no key is stored as "Field N", and a
                        // repeated key keeps only its last value.
                        int i = 1;
                        String h = connection.getHeaderField(i);
                        while (h != null)
                        {
                            String k = connection.getHeaderFieldKey(i);
                            if (k == null) {
                                k = "Field " + i;
                            }
                            mHeaders.put(k, h);
                            i++;
                            h = connection.getHeaderField(i);
                        }
                        break;
                    }

                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());

                        mData = bfgUtils.dataFromInputStream(stream);
                        if (mData == null)
                        {
                        }

                        stream.close();
                        break;
                    }
                    else
                    {
                        // A non-200 reply leaves both mData and mErrorMessage null, so
                        // onPostExecute takes the success path with null data.
                        break;
                    }

                }
                catch (EOFException e)
                {
                    // Retry on EOF while retryCount is at most MAX_RETRIES; an EOF after that
                    // reports the error.
                    if (retryCount > MAX_RETRIES)
                    {
                        mErrorMessage = "Unspecified error: " + e.toString();
                        notDone = false;
                    }
                    else
                    {
                        // The nested call opens a fresh connection and resets mErrorMessage;
                        // returning right after it keeps that attempt's result as the final one.
                        disconnect(connection);
                        sendPostData(retryCount + 1);
                        return;
                    }
                }
                catch (IOException e)
                {
                    mErrorMessage = "Unspecified error: " + e.toString();
                    if (connection != null)
                    {
                        try
                        {
                            // Prefers the server's reason phrase over the exception text; if none
                            // can be read this yields null, and onPostExecute then takes the
                            // success path.
                            mErrorMessage = connection.getResponseMessage();
                        } catch (IOException ex)
                        {
                            //nothing to do at this point
                        }
                    }
                    notDone = false;
                }
                catch (Exception e)
                {
                    mErrorMessage = "Unspecified non-IO error: " + e.toString();
                    notDone = false;
                }
                finally
                {
                    disconnect(connection);
                }
            }
        }
    }

    @Override
    protected Void doInBackground(URL... params)
    {
        sendPostData(0);
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // Runs on the UI thread; an error message takes precedence, otherwise the data is
        // delivered before connectionDidFinishLoading.
        if (!mCancelled)
        {
            if (mErrorMessage != null)
            {
                mListener.connection(this, mErrorMessage);
            }
            else
            {
                mListener.connection(this, mData);
                mListener.connectionDidFinishLoading(this);
            }
        }
    }

    public void setHEADOnly() {
        mHeadOnly = true;
    }

    public Hashtable<String, String> getHeaders() {
        return mHeaders;
    }
}
