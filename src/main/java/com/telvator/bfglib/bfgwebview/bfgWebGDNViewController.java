/*
 * Activity that shows the GDN web page from cache. onCreate installs a 10 MiB HttpResponseCache by
 * reflection and logs full-screen or windowed mode, then attemptToShow loads the page. That
 * happens only if the dynamic or the static URL is already cached; otherwise the activity
 * finishes. In the static case a hidden background WebView loads the dynamic page on top of it.
 * While loading, a progress dialog and a timer from the "gdnt" setting bound the wait. When a page
 * finishes, an injected script checks it for GDN content and calls the JavaScript interface.
 * ReportPageVerification then cancels the loading state and either reveals the verified view
 * through createViews or handles the invalid page.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction {
  /**
   * Which cached page attemptToLoadWeb chose; createViews uses it to report the shown type.
   */
  public enum PageType {
      NONE,
      STATIC,
      DYNAMIC
  }

  private static final String TAG = "bfgWebGDN";
  private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";
  private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
  private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
  private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";
  private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
  private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
  private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
  private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
  private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
  private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
  private static final String BFG_QUERY_PARAM_PLATFORM = "platform";
  private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";
  private static final String BFG_QUERY_PARAM_USER_ID = "userID";
  private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
  private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";
  /**
   * Static, so it is reset to NONE in onCreate before each attempt.
   */
  private static PageType _attempted_page_type = PageType.NONE;

  protected WebView mWebView;
  protected WebView mBackgroundWebView;
  private ProgressDialog mProgressDialog;
  protected Timer mTimer;
  protected boolean onlyDismissDashboard;
  /**
   * The injected script in onPageLoadFinishedNotification calls the bridge by this exact name, so
   * the two must match.
   */
  private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

  /**
   * Appends 15 query parameters describing the app, store, locale, device and user to baseUrl.
   * Values are read on every call, so two calls give the same string only while those inputs are
   * unchanged. bfgCacheWebViewClient relies on this to match intercepted URLs.
   */
  public static String buildFullUrl(String baseUrl) {
      Uri gdnWebsite = Uri.parse(baseUrl);
      Uri.Builder full_uri_builder = gdnWebsite.buildUpon();

      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, (bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault())));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, (bfgUtils.getAppVersion()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, (Locale.getDefault().getCountry()));
      // Formatted as eight zero-padded lowercase hex digits, e.g. 0x10203 becomes "00010203".
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, (String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT)));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, (bfgUtils.bfgUDID()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, (bfgUtils.getAppIdentifier()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, (bfgUtils.getDeviceCarrier()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, (bfgUtils.userPreferredLanguage()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, (String.valueOf(android.os.Build.VERSION.RELEASE)));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, (String.valueOf(android.os.Build.VERSION.SDK_INT)));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, (bfgUtils.getResolution()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, (android.os.Build.MANUFACTURER));
      full_uri_builder.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, (android.os.Build.MODEL));

      return full_uri_builder.build().toString();
  }

  /**
   * Below Honeycomb, the check is delegated to bfgWebViewUtils. Otherwise a cache-only request is
   * opened, and getting its input stream succeeds only on a cache hit. A FileNotFoundException
   * counts as a miss, and any other exception is printed and also yields false.
   */
  private boolean isCached(String url) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        return bfgWebViewUtils.sharedInstance().isURLinCache(url);
      } else {
        URL connectURL;
        HttpURLConnection connection = null;
        try {
            connectURL = new URL(url);
            connection = (HttpURLConnection) connectURL.openConnection();
            connection.addRequestProperty("Cache-Control", "only-if-cached");
            connection.setUseCaches(true);
            connection.connect();
            // Only the existence of the entry matters, so the stream is closed unread.
            connection.getInputStream().close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
      }
    }

  /**
   * Posted to the UI thread because it touches views and the dialog, while the caller may be on
   * another thread.
   */
  final void ReportPageVerification(final boolean result, final WebView reportedWebView) {
      runOnUiThread(new Runnable() {
          public void run() {
              // Cancelled first so the timer cannot finish the activity after a result has
              // arrived.
              cancelLoadingState();
              if (result) {
                  createViews(reportedWebView);
                  reportedWebView.loadUrl("javascript:sdkReady();");
              } else {
                  onInvalidPageLoaded(reportedWebView);
              }
          }
      });
  }

  @SuppressLint("NewApi")
  public boolean attemptToLoadWeb() {
      boolean connected = true;
      bfgWebViewClient client = new bfgWebViewClient(this);
      mWebView = new WebView(this);
      mWebView.setWebViewClient(client);
      // Kept invisible until createViews reveals it after the page is verified.
      mWebView.setVisibility(View.INVISIBLE);
      mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
          mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
      } else {
          mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
          mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      }
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

      StringBuilder dynamicPortion = new StringBuilder();
      dynamicPortion.append("https://gdn.publisher.example/");
      String finalUrl = bfgWebGDNViewController.buildFullUrl(dynamicPortion.toString());
      StringBuilder staticPortion = new StringBuilder();
      staticPortion.append("https://gdn.publisher.example/").append("static/");

      RelativeLayout relativeLayout = null;
      RelativeLayout.LayoutParams relativeLayoutParams = null;
      String staticUrl = bfgWebGDNViewController.buildFullUrl(staticPortion.toString());
      // The dynamic page is preferred; the static page is used only when the dynamic one is not
      // cached.
      if (isCached(finalUrl)) {
          _attempted_page_type = PageType.DYNAMIC;
          mWebView.loadUrl(finalUrl);
          setContentView(mWebView);
      } else if (isCached(staticUrl)) {
          _attempted_page_type = PageType.STATIC;
          mWebView.loadUrl(staticUrl);
          relativeLayout = new RelativeLayout(this);
          relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
          relativeLayout.addView(mWebView, relativeLayoutParams);

          // The background view gets no cache mode, so it keeps the WebView default and may load
          // from the network.
          mBackgroundWebView = new WebView(this);
          mBackgroundWebView.setWebViewClient(client);
          mBackgroundWebView.setVisibility(View.INVISIBLE);
          mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
          } else {
              mBackgroundWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
          }
          mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
          mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
          mBackgroundWebView.loadUrl(finalUrl);
          relativeLayout.addView(mBackgroundWebView, relativeLayoutParams);
          setContentView(relativeLayout);
      } else {
          // Nothing cached: report not shown, finish, and return false, after which attemptToShow
          // calls finish again.
          _attempted_page_type = PageType.NONE;
          bfgReporting.sharedInstance().recordGDNNotShown();
          finish();
          connected = false;
      }
      return connected;
  }

  public void attemptToShow() {
    if (attemptToLoadWeb()) {
          try {
              // If the dialog cannot be shown, the exception is swallowed and loading continues
              // without a spinner.
              int layoutID = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
              mProgressDialog = ProgressDialog.show(this, null, null, true, false);
              mProgressDialog.setContentView(layoutID);
          } catch (Exception e) {
          }
          String gdn_timeout = "6000";
          if ("bfg_gdn" == null) {
              gdn_timeout = "6000";
          } else {
              // The timeout comes from the "gdnt" setting with a default of "6000". A value that
              // does not parse, such as "abc", falls back to 6000 ms.
              gdn_timeout = (String) bfgSettings.get("gdnt", gdn_timeout);
          }
          long timeoutMillis = 0;
          try {
              timeoutMillis = Integer.parseInt(gdn_timeout);
          } catch (NumberFormatException e) {
              timeoutMillis = Integer.parseInt("6000");
          }

          // The TimerTask runs on the timer's own thread. Unless cancelLoadingState cancels it
          // first, it reports not shown and finishes the activity.
          mTimer = new Timer();
          mTimer.schedule(new TimerTask() {

              @Override
              public void run() {
                  onTimerFinishedNotification();
              }

          }, timeoutMillis);
      } else {
          finish();
      }
  }

  /**
   * Fields are nulled, so calling this again, as onDestroy effectively does, has no further
   * effect.
   */
  void cancelLoadingState() {
      if (mTimer != null) {
          mTimer.purge();
          mTimer.cancel();
          mTimer = null;
      }
      if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
      }
  }

  protected void createViews(WebView webView) {
      // First run marks the continue button active, later runs the resume button. These scripts
      // assume jQuery and those element ids exist on the page.
      if (bfgManager.sharedInstance().isFirstTime()) {
    	  webView.loadUrl("javascript:$('#btn-resume').removeClass('active');");
    	  webView.loadUrl("javascript:$('#btn-continue').addClass('active');");
        // Background by API level: KitKat uses a colour resource. Honeycomb and below recolour the
        // body through JavaScript, but only if it already has an inline background. Other levels
        // use a translucent black body over the gdn_bg drawable.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            webView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            webView.loadUrl("javascript:if (document.body.style.backgroundColor != \"\") {document.body.style.backgroundColor = \"rgba(3, 79, 155, 1)\";}");
        } else {
            webView.loadUrl("javascript:if (document.body.style.backgroundColor != \"\") {document.body.style.backgroundColor = \"rgba(0, 0, 0, 0.5)\";}");
            webView.setBackgroundResource(bfgUtils.getResourceId(this, "drawable", "gdn_bg"));
        }
      } else {
        webView.loadUrl("javascript:$('#btn-continue').removeClass('active');");
        webView.loadUrl("javascript:$('#btn-resume').addClass('active');");
      }

      // The dynamic page in the background view won, so the static foreground is hidden and
      // dynamic is recorded as shown.
      if (webView == mBackgroundWebView) {
          mWebView.setVisibility(View.GONE);
          mWebView.stopLoading();
          mWebView.removeAllViews();
          bfgReporting.sharedInstance().recordGDNDynamicShown();
      }
      webView.setVisibility(View.VISIBLE);
      // Once the background view has won, mWebView is GONE, so this branch is skipped and dynamic
      // is not recorded twice.
      if (mWebView.getVisibility() == View.VISIBLE) {
          if (_attempted_page_type == PageType.STATIC) {
              bfgReporting.sharedInstance().recordGDNStaticShown();
          } else if (_attempted_page_type == PageType.DYNAMIC) {
              bfgReporting.sharedInstance().recordGDNDynamicShown();
          }
      }
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
      // Besides the default back handling, every library activity is closed.
      bfgManager.closeAllActivities();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      bfgUtils.initialize();
      _attempted_page_type = PageType.NONE;
      // The is_tablet boolean resource picks sensor landscape for tablets and sensor portrait
      // otherwise.
      if (this.getResources().getBoolean(bfgUtils.getResourceId(this, "bool", "is_tablet"))) {
          setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else {
          setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }

      // Initializing the cache
      try {
          File httpCacheDir = new File(getCacheDir(), "http");
          long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
          // Called by reflection, so an API level without HttpResponseCache falls into the empty
          // catch and installs no cache. The size is 10 × 1024 × 1024 = 10485760 bytes.
          Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class).invoke(null, httpCacheDir, httpCacheSize);
      } catch (Exception httpResponseCacheNotAvailable) {

      }

      // The GDN type is logged before the page load starts.
      onInit();
      attemptToShow();

  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
      }
    if (mWebView != null) {
      mWebView.stopLoading();
      mWebView.removeAllViews();
      mWebView.destroy();
      mWebView = null;
    }
    if (mBackgroundWebView != null) {
        mBackgroundWebView.stopLoading();
        mBackgroundWebView.removeAllViews();
        mBackgroundWebView.destroy();
        mBackgroundWebView = null;
      }

    if (mTimer != null) {
          mTimer.purge();
          mTimer.cancel();
          mTimer = null;
      }
      bfgManager manager = bfgManager.sharedInstance();
      // The continue message is sent only when the manager exists and has a top-most view
      // controller.
      if (manager != null && manager.getTopMostViewController() != null) {
          ((bfgManagerInternal)manager).sendContinueMessage();
      }
  }

  public void onInit() {
  	// Windowed exactly when this is not the first time; windowed logs "pm", otherwise "fs".
  	bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
    if (bfgManager.sharedInstance().isWindowed()) {
      bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GDN_TYPE, "pm");
    } else {
    	bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GDN_TYPE, "fs");
    }
  }

  /**
   * An invalid foreground page finishes the activity. An invalid background page leaves the static
   * foreground in place. Not-shown is recorded in both cases.
   */
  void onInvalidPageLoaded(WebView reportedWebView) {
      if (mBackgroundWebView != reportedWebView) {
          finish();
      }
      bfgReporting.sharedInstance().recordGDNNotShown();
  }

  /**
   * Load failures of the background view are ignored entirely; only a foreground failure reports
   * and finishes.
   */
  void onPageLoadFailure(WebView reportedWebView) {
      if (mBackgroundWebView != reportedWebView) {
          bfgReporting.sharedInstance().recordGDNNotShown();
          finish();
      }
  }

  @Override
  public void onPageLoadFinishedNotification(WebView reportedWebView) {
      // The page counts as valid when it has at least one element with class gdn-webview; the
      // result is reported through the JavaScript bridge.
      reportedWebView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? bfgWebGDNViewControllerInterface.ReportPageValid(): bfgWebGDNViewControllerInterface.ReportPageInvalid()");
  }

  @Override
  public void onReceivedError(WebView reportedWebView) {
      onPageLoadFailure(reportedWebView);
  }

  @Override
  public void onResume() {
      super.onResume();
  }

  /**
   * Runs on the Timer thread when the timeout expires before verification.
   */
  public void onTimerFinishedNotification() {
      bfgReporting.sharedInstance().recordGDNNotShown();
      finish();
  }

  @Override
  public void onWebViewRequestsClose() {
      finish();
  }
}
