package com.telvator.bfglib.bfgwebview;

import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * WebView helpers, kept as a singleton.
 */
public class bfgWebViewUtils {
    private static bfgWebViewUtils z_sharedInstance = null;

    public static bfgWebViewUtils sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgWebViewUtils();
        }
        return z_sharedInstance;
    }

    /**
     * Whether the installed response cache holds a GET response for the url. False when no cache
     * is installed or the url cannot be read.
     */
    public boolean isURLinCache(String url) {
        ResponseCache cache = ResponseCache.getDefault();
        if (cache != null) {
            try {
                // The request headers are empty, so the lookup is a bare GET for the url.
                CacheResponse response = cache.get(new URI(url), "GET", new HashMap<String, List<String>>());
                if (response != null) {
                    // Only whether an entry exists matters, so the body stream is closed at once.
                    response.getBody().close();
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
