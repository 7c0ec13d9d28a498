/*
 * Serves the WebView's http and https requests through the installed java.net response cache. For
 * each request it first makes a cache-only query to read the stored ETag, then sends a conditional
 * request and hands the body stream to the WebView, gzip-decoding it on Lollipop and later. When a
 * request matches the GDN static or dynamic URL, it reports progress and response codes to
 * bfgReporting. Those URLs are held in static fields shared by every instance. onPageFinished
 * counts loads per instance, and on the first one it stores the static URL before loading it, so
 * that URL's later interception is recognised.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgCacheWebViewClient extends WebViewClient {
    String TAG = bfgCacheWebViewClient.class.getSimpleName();
    /**
     * Counts onPageFinished calls on this instance; only the counts 1 and 2 trigger any work.
     */
    public int timesLoaded = 0;
    /**
     * Static, so every instance compares intercepted URLs against the same pair of GDN URLs.
     */
    private static String _gdn_static_url = "";
    private static String _gdn_dynamic_url = "";

    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url) {
        timesLoaded++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Flushing writes pending entries to the file system, so responses fetched for this
            // page stay available to later cache-only lookups.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null)
                cache.flush();
        }
        // The first finish signals sdkReady, loads the static page and then also runs case 2's
        // sdkReady call. The second finish only signals sdkReady, and any later finish does
        // nothing.
        switch (timesLoaded) {
            case 1:
                view.loadUrl("javascript:sdkReady();");
                StringBuilder staticPortion = new StringBuilder();
                staticPortion.append("https://gdn.publisher.example/").append(
                        "static/");
                String staticURL = bfgWebGDNViewController
                        .buildFullUrl(staticPortion.toString());
                // Stored before loading so that shouldInterceptRequest can match this exact URL
                // and report static progress and its response code.
                setGDNStaticUrl(staticURL);
                view.loadUrl(staticURL);
                // falls through
            case 2:
                view.loadUrl("javascript:sdkReady();");
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Log.e(TAG, "Page Load Error.  Code: " + errorCode
                + "  Description: " + description + "  URL: " + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        Log.e(TAG, "Page Load Error.  Ssl Error");
        if (handler != null) {
            // Cancelling refuses the page on any SSL error instead of proceeding.
            handler.cancel();
        }
    }

    public void setGDNDynamicUrl(String url) {
        _gdn_dynamic_url = url;
    }

    public void setGDNStaticUrl(String url) {
        _gdn_static_url = url;
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        // Other schemes, or no installed default cache, leave response null, so the WebView loads
        // the URL itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            ResponseCache aCache = ResponseCache.getDefault();
            if (aCache != null) {
                // Query only the cache to read the stored ETag

                URL connectURL;
                HttpURLConnection connection = null;
                // The string "null" is a sentinel. It stays if the cache query throws first, and
                // getHeaderField returns real null when no ETag is stored. Either way the
                // If-None-Match header is skipped below.
                String etag = "null";
                try {
                    connectURL = new URL(url);
                    connection = (HttpURLConnection) connectURL.openConnection();
                    connection.addRequestProperty("Cache-Control", "only-if-cached");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        connection.addRequestProperty("Accept-Encoding", "gzip");
                    connection.setUseCaches(true);
                    // Reading the header performs the cache-only request; a cache miss yields no
                    // ETag.
                    etag = connection.getHeaderField("Etag");
                } catch (Exception e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // Cleared so the finally block below cannot disconnect the first connection a
                // second time if opening the new one fails.
                connection = null;
                // The connection stays open once its stream is handed to the WebView
                boolean closeConnection = true;
                try {
                    connectURL = new URL(url);
                    connection = (HttpURLConnection) connectURL.openConnection();
                    if (etag != null && !etag.equals("null"))
                        connection.addRequestProperty("If-None-Match", etag);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        connection.addRequestProperty("Accept-Encoding", "gzip");
                    connection.setUseCaches(true);
                    if (url.equalsIgnoreCase(_gdn_static_url))
                        bfgReporting.sharedInstance().setStaticInProgress();
                    else if (url.equalsIgnoreCase(_gdn_dynamic_url))
                        bfgReporting.sharedInstance().setDynamicInProgress();
                    // Reading the content type performs the conditional request, so the response
                    // code is available afterwards.
                    String mimeType = connection.getContentType();
                    // Kept in its own try so that failing to read the code for reporting does not
                    // discard the response.
                    try {
                        if (url.equalsIgnoreCase(_gdn_static_url))
                            bfgReporting.sharedInstance()
                                    .setGDNStaticResponseCode(
                                            connection.getResponseCode());
                        else if (url.equalsIgnoreCase(_gdn_dynamic_url))
                            bfgReporting.sharedInstance()
                                    .setGDNDynamicResponseCode(
                                            connection.getResponseCode());
                    } catch (IOException e) {
                    }
                    // A not-modified reply to the ETag has no body: the WebView loads the page
                    // itself, and the connection is closed in finally.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                        return null;
                    // Cleared before the stream is taken, so a successful response keeps the
                    // connection open while the WebView reads it. The catch block sets it back so
                    // a failure still disconnects.
                    closeConnection = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            InputStream in = connection.getInputStream();
                            String encoding = connection.getHeaderField("Content-Encoding");
                            // Because Accept-Encoding is set explicitly, HttpURLConnection does
                            // not decompress on its own, so a gzip body is unwrapped here.
                            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                              in = new BufferedInputStream( new GZIPInputStream(in));
                            }
                            // The charset is always declared as UTF-8, whatever the server's
                            // header says.
                            response = new WebResourceResponse(mimeType, "UTF-8", in);
                    } else {
                        response = new WebResourceResponse(mimeType,
                                "UTF-8", connection.getInputStream());
                    }
                } catch (Exception e) {
                    closeConnection = true;
                    // A non-null empty response stops the WebView from fetching the URL itself
                    // after a failure.
                    response = new WebResourceResponse("", "", null);
                } finally {
                    if (closeConnection && connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        // Null tells the WebView to load the request normally.
        return response;
    }
}
