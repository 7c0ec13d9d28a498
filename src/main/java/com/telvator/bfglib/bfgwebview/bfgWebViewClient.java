package com.telvator.bfglib.bfgwebview;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;

/**
 * WebView client for the GDN page. It reports finished loads and load errors to its owner and
 * handles the page's links: "bfg://close" closes the dashboard and "bfg://mainmenu" posts the
 * main menu notification and closes it. A link's bfg_nav_tag query parameter marks a tab
 * (BFG_TAB, loads in the page), an icon (BFG_ICON) or a feature (BFG_FEATURE); each is counted
 * for reporting. Untagged web links load in the page; icons, features, other tagged links and
 * other schemes leave through navigateToURL, with "gdn" as the session end event.
 */
public class bfgWebViewClient extends WebViewClient {
    /**
     * Implemented by the activity that shows the page.
     */
    public interface OnWebClientInteraction {
        void onPageLoadFinishedNotification(WebView reportedWebView);

        void onReceivedError(WebView reportedWebView);

        void onWebViewRequestsClose();
    }

    private static final String BFG_SCHEME = "bfg";
    private static final String BFG_HOST_CLOSE = "close";
    private static final String BFG_HOST_MAINMENU = "mainmenu";
    private static final String BFG_NAV_TAG = "bfg_nav_tag";
    private static final String BFG_NAV_TAG_TAB = "BFG_TAB";
    private static final String BFG_NAV_TAG_ICON = "BFG_ICON";
    private static final String BFG_NAV_TAG_FEATURE = "BFG_FEATURE";

    private final OnWebClientInteraction mInteraction;

    public bfgWebViewClient(OnWebClientInteraction interaction) {
        mInteraction = interaction;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mInteraction.onPageLoadFinishedNotification(view);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any load error is passed on, whatever the error code or failing url.
        mInteraction.onReceivedError(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // A relative url has a null scheme, which never matches here.
        if (BFG_SCHEME.equalsIgnoreCase(scheme)) {
            String host = uri.getHost();
            if (BFG_HOST_MAINMENU.equalsIgnoreCase(host)) {
                ((bfgManagerInternal) bfgManager.sharedInstance()).sendMainMenuMessage();
                mInteraction.onWebViewRequestsClose();
            } else if (BFG_HOST_CLOSE.equalsIgnoreCase(host)) {
                mInteraction.onWebViewRequestsClose();
            }
            // Every bfg link is consumed, even one with an unknown host, so the WebView never
            // tries to load the bfg scheme itself.
            return true;
        }

        // Tabs are counted and stay in the page. Every other tagged link (icons, features,
        // BFG_REDIRECT_URL) leaves through navigateToURL, as do links of other schemes.
        String tag = uri.isHierarchical() ? uri.getQueryParameter(BFG_NAV_TAG) : null;
        // Tag values are compared case-sensitively, unlike scheme and host. An opaque uri such as
        // a mailto link has no query, gets a null tag and leaves through navigateToURL.
        if (BFG_NAV_TAG_TAB.equals(tag)) {
            bfgReporting.sharedInstance().incrementGDNTabTapCount();
            // Returning false lets the WebView load the tab in the page.
            return false;
        } else if (BFG_NAV_TAG_ICON.equals(tag)) {
            bfgReporting.sharedInstance().incrementGDNIconTapCount();
        } else if (BFG_NAV_TAG_FEATURE.equals(tag)) {
            bfgReporting.sharedInstance().incrementGDNFeatureTapCount();
        } else if ((tag == null) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            // Only untagged http and https links stay in the page. Untagged links of any other
            // scheme fall through and leave.
            return false;
        }

        // Set before navigateToURL, so the exit it causes carries the "gdn" end event.
        bfgManager.sharedInstance().setSessionEndEvent("gdn");
        bfgManager.sharedInstance().navigateToURL(url);
        // True keeps the WebView from loading the url itself.
        return true;
    }
}
