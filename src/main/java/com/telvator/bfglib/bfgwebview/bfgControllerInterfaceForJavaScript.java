package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object the GDN page's script reaches under the controller's interface name. The page
 * reports whether it is a valid dashboard page; the answer goes to the controller for the WebView
 * this object was added to. Calls arrive on a WebView thread.
 */
public class bfgControllerInterfaceForJavaScript {
    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    /**
     * One instance per WebView. Every report names the view passed here, so the controller can
     * tell which page answered.
     */
    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }

    /**
     * Only methods with this annotation can be reached from the page's script.
     */
    @JavascriptInterface
    public void ReportPageValid() {
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid() {
        mController.ReportPageVerification(false, mWebView);
    }
}
