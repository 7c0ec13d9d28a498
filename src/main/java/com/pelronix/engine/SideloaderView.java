/*
 * A full-screen view that runs a download of expansion data through SideloaderClient and draws its
 * progress over a background with a bar, a pause button and localized text. The constructor makes
 * the window fullscreen, loads strings and bitmaps from the "sideloader/" assets folder and opens
 * a dialog that checks free space before starting the download. The client's status callback
 * updates the byte count, speed, ETA and progress and redraws; errors send the user back to the
 * first dialog, and completion is passed to the EventListener. Touching the button toggles pause
 * and resume. The host activity must forward resume and stop calls and call dispose when done,
 * which frees the bitmaps and restores the window bars.
 */
package com.pelronix.engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class SideloaderView extends View
{
  private static final String TAG = "ERSEngine::SideloaderView";


  private Activity           m_activity;

  private EventListener      m_eventListener;
  /**
   * Expected size of the download in bytes; progress, the size check and the megabyte figures
   * shown are all derived from it.
   */
  private int                m_expansionFileSize;

  private SideloaderClient   m_sideloaderClient;
  /**
   * Set just before beginDownload from the first dialog, and cleared on error or completion; the
   * status callback and the pause button act only while it is true.
   */
  private boolean            m_bDownloading;

  private int                m_viewHeight;
  private int                m_viewWidth;
  /**
   * Stays false until onSizeChanged runs, so onDraw draws nothing before the view has a size and
   * text size.
   */
  private boolean            m_viewSizeKnown;

  private boolean            m_buttonDown;
  private boolean            m_bSideloaderPaused;
  private boolean            m_bShowResumeText;
  /**
   * Lets the comparison of the reported total with the expected size be logged only once per view.
   */
  private boolean            m_bSizeReported;
  private int                m_nSideloaderedSize;
  private int                m_nSideloaderSpeed;
  private float              m_progress;
  /**
   * Remaining time as hours:minutes:seconds, rebuilt on each status callback.
   */
  private String             m_eta;

  private Paint              m_paint;
  private Paint              m_clickPaint;
  private Typeface           m_font;
  private TextPaint          m_infoTextPaint;
  private TextPaint          m_textPaint;
  private TextPaint          m_strokeTextPaint;
  private JSONObject         m_strings;

  private Bitmap             m_bmBackground;
  private Bitmap             m_bmBarOff;
  private Bitmap             m_bmBarOn;
  private Bitmap             m_bmButton;

  /**
   * True when the window was not fullscreen before this view set the flag, so dispose clears the
   * flag only if this view set it.
   */
  private boolean            m_bStatusBarHidden;
  /**
   * True when the action bar was showing before this view hid it, so dispose shows it again only
   * in that case.
   */
  private boolean            m_bActionBarHidden;


  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public SideloaderView(Activity activity, int expansionFileSize)
  {
    super(activity);

    m_activity = activity;
    m_expansionFileSize = expansionFileSize;

    // The callback is registered before any download begins, so every status change reaches
    // onDownloadStatusChanged.
    m_sideloaderClient = new SideloaderClient();
    m_sideloaderClient.setDownloadStatusChangeCallback(new Runnable() {
      public void run() {
        onDownloadStatusChanged();
      }
    });

    m_viewHeight = 0;
    m_viewWidth = 0;
    m_viewSizeKnown = false;

    m_buttonDown = false;
    m_bSideloaderPaused = false;
    m_bShowResumeText = false;
    m_bSizeReported = false;
    m_nSideloaderedSize = 0;
    m_nSideloaderSpeed = 0;
    m_progress = 0.0f;
    m_eta = "00:00:00";

    m_paint = new Paint();
    m_paint.setColor(0xffffffff);
    m_paint.setAntiAlias(true);
    m_paint.setFilterBitmap(true);

    m_clickPaint = new Paint();
    m_clickPaint.setColor(0xffffffff);
    // Multiplies each color channel by 0x88, darkening the button bitmap while it is pressed.
    m_clickPaint.setColorFilter(new LightingColorFilter(0xff888888, 0xff000000));
    m_clickPaint.setAntiAlias(true);
    m_clickPaint.setFilterBitmap(true);

    m_font = Typeface.defaultFromStyle(Typeface.NORMAL);

    m_infoTextPaint = new TextPaint();
    m_infoTextPaint.setColor(0xffffffff);
    m_infoTextPaint.setAntiAlias(true);
    m_infoTextPaint.setTypeface(m_font);

    m_textPaint = new TextPaint();
    m_textPaint.setColor(0xffffffff);
    m_textPaint.setAntiAlias(true);
    m_textPaint.setTypeface(m_font);

    // Drawn after the fill paint with the same text, this black 2-pixel stroke outlines the
    // letters.
    m_strokeTextPaint = new TextPaint();
    m_strokeTextPaint.setColor(0xff000000);
    m_strokeTextPaint.setAntiAlias(true);
    m_strokeTextPaint.setTypeface(m_font);
    m_strokeTextPaint.setStyle(Paint.Style.STROKE);
    m_strokeTextPaint.setStrokeWidth(2);

    // Strings are loaded before showInitialPopup, which reads them for the dialog text.
    m_strings = loadStrings();

    m_bmBackground = loadBitmap("sideloader_background.jpg");
    m_bmBarOff = loadBitmap("sideloader_baroff.png");
    m_bmBarOn = loadBitmap("sideloader_baron.png");
    m_bmButton = loadBitmap("sideloader_pausebutton.png");

    Window window = m_activity.getWindow();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    {
      // Both branches make the window fullscreen; only the Jelly Bean and later branch also hides
      // the action bar.
      m_bStatusBarHidden = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    else
    {
      m_bStatusBarHidden = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      ActionBar actionBar = m_activity.getActionBar();
      if (actionBar != null)
      {
        m_bActionBarHidden = actionBar.isShowing();
        actionBar.hide();
      }
    }

    setClickable(true);
    setFocusable(true);
    setFocusableInTouchMode(true);

    showInitialPopup();
  }


  /**
   * Looks up a localized string by key. If the key is absent, or the strings file failed to load
   * and m_strings is null, the exception is logged and the key itself is returned, so text still
   * shows.
   */
  private String getString(String key)
  {
    String value = key;

    try {
      value = m_strings.getString(key);
    }
    catch (Exception e)
    {
      Log.e(TAG, "exception getting " + key + ": " + e.toString(), e);
    }
    catch (Error e)
    {
      Log.e(TAG, "error getting " + key + ": " + e.toString(), e);
    }

    return value;
  }


  private boolean isNetworkAvailable()
  {
    return true;
  }


  /**
   * Decodes an asset from the "sideloader/" folder; returns null on any failure, in which case
   * onDraw skips all drawing.
   */
  private Bitmap loadBitmap(String fileName)
  {
    String filePath = "sideloader/" + fileName;
    Bitmap bm = null;
    AssetManager assets = m_activity.getAssets();

    try
    {
      InputStream istr = assets.open(filePath);
      bm = BitmapFactory.decodeStream(istr);
      istr.close();
    }
    catch (Exception e)
    {
      Log.e(TAG, "exception reading " + filePath + ": " + e.toString(), e);
    }
    catch (Error e)
    {
      Log.e(TAG, "error reading " + filePath + ": " + e.toString(), e);
    }

    return bm;
  }


  /**
   * Picks a strings file from the device locale's three-letter language code, taking both codes
   * French and German have, and maps them to the two-letter suffix of the asset name. Any other
   * language, or a failure reading the locale, uses "en". Returns null if the file cannot be read
   * or parsed.
   */
  private JSONObject loadStrings()
  {
    JSONObject json = null;
    AssetManager assets = m_activity.getAssets();
    String lang = "en";
    try
    {
      String lang3 = m_activity.getResources().getConfiguration().locale.getISO3Language();
      if (lang3 != null)
      {
        if (lang3.equalsIgnoreCase("fre") || lang3.equalsIgnoreCase("fra"))
          lang = "fr";
        else if (lang3.equalsIgnoreCase("ger") || lang3.equalsIgnoreCase("deu"))
          lang = "de";
        else if (lang3.equalsIgnoreCase("jpn"))
          lang = "jp";
        else if (lang3.equalsIgnoreCase("rus"))
          lang = "ru";
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "exception getting device language: " + e.toString(), e);
      lang = "en";
    }
    catch (Error e)
    {
      Log.e(TAG, "error getting device language: " + e.toString(), e);
      lang = "en";
    }

    Log.d(TAG, "load sideloader strings for language: " + lang);
    String stringsFilePath = "sideloader/strings_" + lang + ".json";

    try
    {
      InputStream istr = assets.open(stringsFilePath);
      StringBuilder builder = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(istr, "UTF-8"));

      String line;
      // Lines are joined without separators; JSON treats the dropped line breaks as whitespace
      // between tokens.
      do
      {
        line = br.readLine();
        if (line != null)
          builder.append(line);
      }
      while (line != null);

      String content = builder.toString();
      json = new JSONObject(content);
      istr.close();
    }
    catch (Exception e)
    {
      Log.e(TAG, "exception reading " + stringsFilePath + ": " + e.toString(), e);
    }
    catch (Error e)
    {
      Log.e(TAG, "error reading " + stringsFilePath + ": " + e.toString(), e);
    }

    return json;
  }


  /**
   * Pulls the current state from the client and turns it into the fields onDraw reads.
   */
  private void onDownloadStatusChanged()
  {
    int nDownloadStatus = m_sideloaderClient.getDownloadStatus();
    int nDownloadTimeRemaining = m_sideloaderClient.getDownloadTimeRemaining();
    int nDownloadTotalBytes = m_sideloaderClient.getDownloadTotalBytes();

    m_nSideloaderedSize = m_sideloaderClient.getDownloadCurrentBytes();
    m_nSideloaderSpeed = m_sideloaderClient.getCurrentDownloadSpeed();
    // Splits seconds into h:m:s; for example 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2,
    // 3725 % 60 = 5, shown as "01:02:05".
    m_eta = String.format("%02d:%02d:%02d", nDownloadTimeRemaining / 3600, nDownloadTimeRemaining / 60 % 60, nDownloadTimeRemaining % 60);
    // Progress is measured against the expected size, not the total the client reports, and is
    // clamped to 0..1 so the bar never overdraws.
    m_progress = (float)m_nSideloaderedSize / (float)m_expansionFileSize;
    if (m_progress < 0.0f)
      m_progress = 0.0f;
    if (m_progress > 1.0f)
      m_progress = 1.0f;

    // A total of zero means the client does not know the size yet, so the check waits for the
    // first nonzero value.
    if (!m_bSizeReported && nDownloadTotalBytes != 0)
    {
      m_bSizeReported = true;

      if (nDownloadTotalBytes == m_expansionFileSize)
        Log.d(TAG, "size to download matches expected file size, " + m_expansionFileSize + " bytes");
      else
        Log.d(TAG, "warning: download size is " + nDownloadTotalBytes + " bytes , expected " + m_expansionFileSize);
    }

    // Errors and completion are acted on only while a download is marked active, so repeated
    // callbacks after completion or error do nothing.
    if (m_bDownloading)
    {
      if (nDownloadStatus == SideloaderClient.GOOGLE_DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR)
      {
        Log.d(TAG, "download error");

        m_bDownloading = false;

        // The error dialog has no negative button, so both OK and cancel lead back to the first
        // dialog to try again.
        showPopup(getString("sideloader_caption"), getString("sideloader_network_error"), getString("sideloader_popup_ok"), null,
          new Runnable() { public void run() {
            showInitialPopup();
          }},
          null);
      }
      else if (nDownloadStatus == SideloaderClient.GOOGLE_DOWNLOAD_STATUS_COMPLETED_SUCCESS)
      {
        Log.d(TAG, "download completed");

        m_bDownloading = false;

        // Completion is reported once, because m_bDownloading is cleared first.
        if (m_eventListener != null)
          m_eventListener.onCompleted();
      }
    }

    invalidate();
  }


  /**
   * Shows the start dialog with the download size and free space filled in, and routes OK to a
   * space check and then to starting the download, and Quit to the listener.
   */
  private void showInitialPopup()
  {
    String strMessage = getString("sideloader_start_message");

    // Rounds bytes up to KB, then KB up to MB: for 1,048,577 bytes, (1048577+1023)/1024 = 1025 KB,
    // then (1025+1023)/1024 = 2 MB.
    final int fileSizeMB = ((m_expansionFileSize + 1023) / 1024 + 1023) / 1024;

    int freeSpaceMB = 0;
    try
    {
      StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
      // The block count and size are widened to long before multiplying, so large volumes do not
      // overflow int before the result is scaled to MB.
      freeSpaceMB = (int)(((long)fs.getAvailableBlocks() * (long)fs.getBlockSize()) / 1024 / 1024);
    }
    catch (Exception e)
    {
      // On failure the free space stays 0, so the space check below fails for any download of 1 MB
      // or more.
      Log.e(TAG, "exception getting external storage free space: " + e.toString(), e);
    }
    final int finalFreeSpaceMB = freeSpaceMB;

    // The message text uses %1% for the download size and %2% for the free space, both in MB.
    strMessage = strMessage.replace("%1%", Integer.toString(fileSizeMB));
    strMessage = strMessage.replace("%2%", Integer.toString(finalFreeSpaceMB));

    showPopup(
      getString("sideloader_caption"),
      strMessage,
      getString("sideloader_popup_ok"),
      getString("sideloader_popup_quit"),
      new Runnable() {
        public void run() {
          Log.d(TAG, "user requests sideloading");
          if (finalFreeSpaceMB >= fileSizeMB)
          {
            Log.d(TAG, "enough free space to download: " + finalFreeSpaceMB + " >= " + fileSizeMB);

            if (isNetworkAvailable())
            {
              Log.d(TAG, "network connectivity is available, request download");
              // The flag is set before beginDownload so status callbacks that follow the start are
              // acted on.
              m_activity.runOnUiThread(new Runnable() { public void run() {
                m_bDownloading = true;
                m_sideloaderClient.beginDownload(m_activity);
              }});
            }
            else
            {
              Log.d(TAG, "no network connectivity");
              showPopup(getString("sideloader_caption"), getString("sideloader_network_error"), getString("sideloader_popup_ok"), null,
                new Runnable() { public void run() {
                  showInitialPopup();
                }},
                null);
            }
          }
          else
          {
            Log.d(TAG, "not enough free space: " + finalFreeSpaceMB + " < " + fileSizeMB);
            // When there is not enough space, acknowledging the error reopens this dialog, which
            // measures free space again.
            showPopup(getString("sideloader_caption"), getString("sideloader_data_error"), getString("sideloader_popup_ok"), null,
              new Runnable() { public void run() {
                showInitialPopup();
              }},
              null);
          }
        }
      },
      new Runnable() {
        public void run() {
          Log.d(TAG, "user requests quitting");
          if (m_eventListener != null)
            m_eventListener.onQuit();
        }
      });
  }


  /**
   * Builds and shows a dialog on the UI thread. A null button label leaves that button out, and
   * each click runs its action posted to the UI thread.
   */
  private void showPopup(final String strCaption, final String strBody, final String strPositiveButton, final String strNegativeButton, final Runnable onPositiveClick, final Runnable onNegativeClick)
  {
    m_activity.runOnUiThread(new Runnable() { public void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
      builder.setTitle(strCaption);
      builder.setMessage(strBody);
      if (strPositiveButton != null)
      {
        builder.setPositiveButton(strPositiveButton, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            m_activity.runOnUiThread(onPositiveClick);
          }
        });
      }
      if (strNegativeButton != null)
      {
        builder.setNegativeButton(strNegativeButton, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            m_activity.runOnUiThread(onNegativeClick);
          }
        });
      }
      // Cancelling with the back key runs the negative action when there is a negative button,
      // otherwise the positive one, so every dismissal leads somewhere.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
        if (strNegativeButton != null)
          m_activity.runOnUiThread(onNegativeClick);
        else
          m_activity.runOnUiThread(onPositiveClick);
      }});

      AlertDialog dialog = builder.create();
      // Touches outside the dialog do not dismiss it; only the buttons and back key do.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    }});
  }


  /**
   * Frees the bitmaps and undoes the window changes made in the constructor. After this, onDraw
   * finds the bitmaps null and draws nothing.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void dispose()
  {
    Log.d(TAG, "dispose");

    if (m_bmButton != null)
    {
      m_bmButton.recycle();
      m_bmButton = null;
    }

    if (m_bmBarOn != null)
    {
      m_bmBarOn.recycle();
      m_bmBarOn = null;
    }

    if (m_bmBarOff != null)
    {
      m_bmBarOff.recycle();
      m_bmBarOff = null;
    }

    if (m_bmBackground != null)
    {
      m_bmBackground.recycle();
      m_bmBackground = null;
    }

    if (m_activity != null)
    {
      Window window = m_activity.getWindow();

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        if (m_bStatusBarHidden)
        {
          window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          m_bStatusBarHidden = false;
        }
      }
      else
      {
        if (m_bStatusBarHidden)
        {
          window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
          m_bStatusBarHidden = false;
        }
        if (m_bActionBarHidden)
        {
          m_activity.getActionBar().show();
          m_bActionBarHidden = false;
        }
      }
    }
  }


  public void onActivityPause()
  {
  }


  public void onActivityResume()
  {
    // Forwards lifecycle changes to the client; pause and start need nothing here.
    m_sideloaderClient.onResumeActivity(m_activity);
  }


  public void onActivityStart()
  {
  }


  public void onActivityStop()
  {
    m_sideloaderClient.onSuspendActivity(m_activity);
  }


  @SuppressLint("DrawAllocation")
  @Override
  protected void onDraw(Canvas canvas)
  {
    // All four bitmaps must be loaded and not recycled, and the view size known, or nothing is
    // drawn.
    if (m_bmBackground != null && !m_bmBackground.isRecycled() &&
        m_bmBarOff != null && !m_bmBarOff.isRecycled() &&
        m_bmBarOn != null && !m_bmBarOn.isRecycled() &&
        m_bmButton != null && !m_bmButton.isRecycled() &&
        m_viewSizeKnown)
    {
      // Positions are given in a 1024x768 reference layout and scaled to the view size
      int x0, y0, x1, y1;

      // Coordinates are given in a 1024x768 reference layout and scaled by the view size. For a
      // 2048-pixel-wide view, the bar spans x = 2048*59/1024 = 118 to 2048*974/1024 = 1948.
      canvas.drawBitmap(m_bmBackground, null, new Rect(0, 0, m_viewWidth, m_viewHeight), m_paint);

      x0 = m_viewWidth * 59 / 1024;
      y0 = m_viewHeight * 519 / 768;
      x1 = m_viewWidth * 974 / 1024;
      y1 = m_viewHeight * 595 / 768;
      // The source rectangles use the bitmaps' pixel sizes at the reference layout: 915x76 for the
      // bar and 255x64 for the button.
      canvas.drawBitmap(m_bmBarOff, new Rect(0, 0, 915, 76), new Rect(x0, y0, x1, y1), m_paint);

      // Only the first w2 columns of the filled bar are copied, so it is cropped, not stretched.
      // At progress 0.5, w2 = 455 + 2 = 457 and the right edge is at reference x 59 + 457 = 516.
      int w2 = (int)(911.0f * m_progress) + 2;
      x0 = m_viewWidth * 59 / 1024;
      y0 = m_viewHeight * 519 / 768;
      x1 = m_viewWidth * (w2 + 59) / 1024;
      y1 = m_viewHeight * 595 / 768;
      canvas.drawBitmap(m_bmBarOn, new Rect(0, 0, w2, 76), new Rect(x0, y0, x1, y1), m_paint);

      x0 = m_viewWidth * 388 / 1024;
      y0 = m_viewHeight * 679 / 768;
      x1 = m_viewWidth * 643 / 1024;
      y1 = m_viewHeight * 743 / 768;
      // Uses the darkening paint while the button is held.
      canvas.drawBitmap(m_bmButton, new Rect(0, 0, 255, 64), new Rect(x0, y0, x1, y1), m_buttonDown ? m_clickPaint : m_paint);

      String text;
      if (m_bSideloaderPaused)
        text = getString("sideloader_download_paused");
      else
      {
        text = getString("sideloader_download_running");
        // Byte counts are shown in decimal megabytes (1E06), unlike the 1024-based MB in the start
        // dialog; %3% takes the client's speed value as given.
        text = text.replace("%1%", String.format("%.2f", m_nSideloaderedSize / 1E06));
        text = text.replace("%2%", String.format("%.2f", m_expansionFileSize / 1E06));
        text = text.replace("%3%", Integer.toString(m_nSideloaderSpeed));
      }

      StaticLayout staticLayout = new StaticLayout(text, m_textPaint, m_viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      canvas.save();
      canvas.translate(0, m_viewHeight * 409 / 768);
      staticLayout.draw(canvas);
      canvas.restore();

      // Same text with the stroke paint, drawn on top of the fill to outline it.
      staticLayout = new StaticLayout(text, m_strokeTextPaint, m_viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      canvas.save();
      canvas.translate(0, m_viewHeight * 409 / 768);
      staticLayout.draw(canvas);
      canvas.restore();

      text = getString("sideloader_time_remaining");
      text = text.replace("%1%", m_eta);

      staticLayout = new StaticLayout(text, m_textPaint, m_viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      canvas.save();
      canvas.translate(0, m_viewHeight * 619 / 768);
      staticLayout.draw(canvas);
      canvas.restore();

      staticLayout = new StaticLayout(text, m_strokeTextPaint, m_viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      canvas.save();
      canvas.translate(0, m_viewHeight * 619 / 768);
      staticLayout.draw(canvas);
      canvas.restore();

      x0 = m_viewWidth * 412 / 1024;
      y0 = m_viewHeight * 685 / 768;
      // The label box is 255/1310 of the view width, narrower than the button, and starts right of
      // the button's left edge at reference x 412.
      int textWidth = m_viewWidth * 255 / 1310;
      text = getString(m_bShowResumeText ? "sideloader_resume" : "sideloader_pause");
      staticLayout = new StaticLayout(text, m_textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      canvas.save();
      canvas.translate(x0, y0);
      staticLayout.draw(canvas);
      canvas.restore();
    }
  }


  /**
   * Stores the size for drawing and hit testing, and picks a text size that fits the view.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    Log.d(TAG, "onSizeChanged: view is " + w + " x " + h);

    m_viewWidth = w;
    m_viewHeight = h;
    m_viewSizeKnown = true;

    // The button label may be at most 48 of 768 reference units tall.
    int instructionHeight = m_viewHeight * 48 / 768;

    float textSize = 70.0f;

    String str = getString("sideloader_resume");

    // Shrink the text until the button label fits the button height
    do {
      // Starts just under 70 and drops one unit at a time until the "resume" label, laid out at
      // the button's width, fits the height limit; the first size tried is 69.
      textSize -= 1.0f;
      m_textPaint.setTextSize(textSize);
    } while (new StaticLayout(str, m_textPaint, m_viewWidth * 255 / 1024, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false).getHeight() > instructionHeight);

    // The outline paint takes the same size so the stroke lines up with the fill.
    m_strokeTextPaint.setTextSize(textSize);
  }


  /**
   * Makes the pause button act as a press-and-release control, and consumes every touch event.
   */
  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    int x = m_viewWidth * 388 / 1024;
    int y = m_viewHeight * 679 / 768;
    int w = m_viewWidth * 643 / 1024 - x;
    int h = m_viewHeight * 743 / 768 - y;

    final float tx = e.getX();
    final float ty = e.getY();
    if (e.getAction() == MotionEvent.ACTION_DOWN)
    {
      // The hit area is the drawn button widened by 10 pixels on each side.
      if (tx >= x - 10 && ty >= y - 10 && tx < x + w + 10 && ty < y + h + 10)
      {
        m_buttonDown = true;
        invalidate();
      }
    }
    else if (e.getAction() == MotionEvent.ACTION_UP)
    {
      // Any release after a press on the button counts as a click, even if the finger has moved
      // off it.
      if (m_buttonDown)
      {
        m_buttonDown = false;
        invalidate();
        performClick();
      }
    }

    // Returning true keeps the following move and up events of the gesture coming to this view.
    return true;
  }


  /**
   * Toggles pause and resume only while a download is active; otherwise it only logs and passes
   * the click to the base class.
   */
  @Override
  public boolean performClick()
  {
    Log.d(TAG, "performClick");

    if (m_bDownloading)
    {
      if (m_bSideloaderPaused)
      {
        m_bSideloaderPaused = false;
        m_bShowResumeText = false;
        // Resuming starts the download again through beginDownload.
        m_sideloaderClient.beginDownload(m_activity);
      }
      else
      {
        m_bSideloaderPaused = true;
        m_bShowResumeText = true;
        m_sideloaderClient.pauseDownload();
      }

      invalidate();
    }

    // The base call runs any click listener and accessibility handling.
    return super.performClick();
  }


  public void setEventListener(EventListener el)
  {
    m_eventListener = el;
  }


  /**
   * onCompleted is called when the client reports success; onQuit when the user quits or cancels
   * the first dialog.
   */
  public interface EventListener
  {
    void onCompleted();
    void onQuit();
  }
}
