package com.telvator.bfglib;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * In-app web browser: shows the start page given to initWithStartPage in a WebView under a close
 * button. Web links open in it; links of other schemes (store, mail) go to navigateToURL. Back
 * goes back through the pages, then closes. Closing tells the manager, which posts
 * BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED.
 */
public class bfgWebBrowser extends bfgActivity {

	/**
	 * Static: set before the activity starts and read in onCreate, so one value serves every
	 * browser instance.
	 */
	private static String mStartPage;
	
	private WebView mWebView;
	
	/**
	 * Sets the page the next browser opens on; showView then starts it.
	 */
	public static void initWithStartPage(String url) {
		mStartPage = url;
	}
	
	/**
	 * Not named destroy(): Context has an instance destroy() that a static one cannot hide.
	 */
	public static void destroyBrowser() {
		mStartPage = null;
	}
	
	public void close() {
		// finish only schedules the close; the manager is told right away, before onDestroy runs.
		finish();
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null) {
			((bfgManagerInternal)manager).removeWebBrowser();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			close();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		ImageButton closeButton = new ImageButton(this);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.RIGHT;
		layout.addView(closeButton, buttonParams);
		
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A url without a scheme gives null, which matches neither test below and goes to
				// navigateToURL.
				String scheme = Uri.parse(url).getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
					// false lets the WebView load the page itself, so it enters the back history
					// used by onBackPressed.
					return false;
				}
				bfgManager.sharedInstance().navigateToURL(url);
				return true;
			}
		});
		// Height 0 with weight 1 gives the WebView all the space left under the button.
		layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		
		setContentView(layout);
		
		mWebView.loadUrl(mStartPage);
	}
	
	@Override
	protected void onDestroy() {
		// Loading is stopped before destroy; the WebView cannot be used after this.
		mWebView.stopLoading();
		mWebView.destroy();
		super.onDestroy();
	}
}
