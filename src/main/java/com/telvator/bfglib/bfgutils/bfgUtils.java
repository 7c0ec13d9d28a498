package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.telvator.bfglib.ZipLoaderVM;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgWebp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the library: app and device facts, resources looked up by name,
 * settings storage, dates, URL keywords and files. Resource lookups use bfgManager's base
 * context. The shared instance, between initialize() and destroy(), holds the date formatter.
 */
public class bfgUtils
{
    /** The BFGUDID reported while the device id is not known yet. */
    private static final String BFGUDID_UNKNOWN = "0000000000000000000000000000000000000000";

    /** Dates in settings and server data, e.g. "2014-03-01 18:30:00". */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The preferences key under which readFromPrefs and writeToPrefs keep the whole table as JSON. */
    private static final String PREFS_KEY_JSON = "json";

    private static bfgUtils z_sharedInstance = null;

    /**
     * SimpleDateFormat keeps state while it parses and formats, so this one shared instance must
     * be used from one thread at a time.
     */
    private DateFormat mDateFormatterCurrentZone;

    private bfgUtils()
    {
        // Locale.US keeps ASCII digits and the fixed pattern whatever the device's language.
        mDateFormatterCurrentZone = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    public static void initialize()
    {
        // A second initialize() keeps the existing instance and its formatter.
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgUtils();
        }
    }

    public static void destroy()
    {
        z_sharedInstance = null;
    }

    /**
     * Null before initialize() and after destroy().
     */
    public static bfgUtils sharedInstance()
    {
        return z_sharedInstance;
    }

    /**
     * Reads and writes dates in the device's current time zone.
     */
    public DateFormat getDateFormatterCurrentZone()
    {
        return mDateFormatterCurrentZone;
    }

    //*********** App and device

    /**
     * The BFGUDID setting that bfgUDIDManager keeps; 40 zeros while it is not known.
     */
    public static String bfgUDID()
    {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, BFGUDID_UNKNOWN);
    }

    /**
     * The package name, e.g. "com.pelronix.engine".
     */
    public static String getAppIdentifier()
    {
        return bfgManager.getBaseContext().getPackageName();
    }

    /**
     * The package's versionName, or "" when it has none.
     */
    public static String getAppVersion()
    {
        Context context = bfgManager.getBaseContext();
        String version = null;
        try
        {
            // versionName may be null when the manifest sets none. That case gives "", as a
            // missing package does.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return (version != null) ? version : "";
    }

    /**
     * The application's label as the launcher shows it.
     */
    public static String getAppDisplayName()
    {
        Context context = bfgManager.getBaseContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The part of the package name after its last dot, e.g. "engine" for "com.pelronix.engine".
     */
    public static String lastPartOfBundleIdentifier()
    {
        String identifier = getAppIdentifier();
        // A name without a dot gives lastIndexOf -1, so the whole name is returned, e.g. "engine"
        // for "engine".
        return identifier.substring(identifier.lastIndexOf('.') + 1);
    }

    /**
     * The name of the mobile network operator; "" when there is none.
     */
    public static String getDeviceCarrier()
    {
        TelephonyManager telephony = (TelephonyManager)bfgManager.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service, or no operator name, gives "" rather than null.
        String carrier = (telephony != null) ? telephony.getNetworkOperatorName() : null;
        return (carrier != null) ? carrier : "";
    }

    /**
     * The current orientation, one of the Configuration.ORIENTATION_ values.
     */
    public static int getDeviceOrientation()
    {
        return bfgManager.getBaseContext().getResources().getConfiguration().orientation;
    }

    /**
     * The display size in pixels as "widthxheight", e.g. "1280x800".
     */
    public static String getResolution()
    {
        DisplayMetrics metrics = bfgManager.getBaseContext().getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The device's language code, e.g. "en" or "fr".
     */
    public static String userPreferredLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Name formats (base name, extension) for images, best first: screens of twice the base
     * density or more look for "name@2x.ext" before "name.ext".
     */
    public static String[] deviceAppropriateFormats()
    {
        float density = bfgManager.getBaseContext().getResources().getDisplayMetrics().density;
        // A density of exactly 2.0 gets the @2x name. A density of 1.5 gets only the base name.
        if (density >= 2.0f)
        {
            return new String[] { "%s@2x.%s", "%s.%s" };
        }
        return new String[] { "%s.%s" };
    }

    /**
     * True for an intent that opened the app on a link: a VIEW action with a data URI.
     */
    public static boolean isIntentFromDeepLink(Intent intent)
    {
        return (intent != null) && Intent.ACTION_VIEW.equals(intent.getAction()) && (intent.getData() != null);
    }

    //*********** Resources by name

    /**
     * The id of the resource of the given type ("layout", "id", "drawable", "raw", ...) and name
     * in the app's package; 0 when there is none.
     */
    public static int getResourceId(Context context, String type, String name)
    {
        // getIdentifier gives 0 for an unknown name or type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringFromRes(String name)
    {
        Context context = bfgManager.getBaseContext();
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getString(getResourceId(context, "string", name));
    }

    public static int getColorFromRes(String name)
    {
        Context context = bfgManager.getBaseContext();
        // As with strings, id 0 makes the lookup throw Resources.NotFoundException.
        return context.getResources().getColor(getResourceId(context, "color", name));
    }

    /**
     * Reads res/raw/name.json into Hashtables (objects) and Vectors (arrays) as bfgSettings
     * reads JSON. Returns null when there is no such resource or it cannot be read or parsed.
     */
    public static Hashtable<String, Object> getJSONObjectFromRes(String name)
    {
        Hashtable<String, Object> json = null;
        Context context = bfgManager.getBaseContext();
        int id = getResourceId(context, "raw", name);
        // Id 0 returns null without opening anything.
        if (id != 0)
        {
            try
            {
                InputStream stream = context.getResources().openRawResource(id);
                byte[] data = dataFromInputStream(stream);
                stream.close();
                // The resource is read as UTF-8. A parse failure leaves json null.
                json = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
            }
            catch (Exception e)
            {
            }
        }
        return json;
    }

    //*********** Dictionaries

    /**
     * A Number gives its int value and a String is parsed; anything else, or a missing key, gives
     * the default.
     */
    public static int readIntFromDictionary(Hashtable<String, Object> dictionary, String key, int defaultValue)
    {
        Object value = (dictionary != null) ? dictionary.get(key) : null;
        if (value instanceof Number)
        {
            // intValue truncates, so 3.9 gives 3. A long beyond the int range wraps.
            return ((Number)value).intValue();
        }
        if (value instanceof String)
        {
            try
            {
                // Trimmed first, so " 12 " gives 12. "12.5" fails to parse and gives the default.
                return Integer.parseInt(((String)value).trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return defaultValue;
    }

    /**
     * A Boolean is used as it is, a Number is true when not 0 and a String goes through
     * stringToBoolean; anything else, or a missing key, gives the default.
     */
    public static boolean readBooleanFromDictionary(Hashtable<String, Object> dictionary, String key, boolean defaultValue)
    {
        Object value = (dictionary != null) ? dictionary.get(key) : null;
        if (value instanceof Boolean)
        {
            return ((Boolean)value).booleanValue();
        }
        if (value instanceof Number)
        {
            // The check uses intValue, so 0.5 truncates to 0 and reads as false.
            return ((Number)value).intValue() != 0;
        }
        if (value instanceof String)
        {
            return stringToBoolean((String)value, defaultValue);
        }
        return defaultValue;
    }

    /**
     * "yes", "true" and "1" give true, "no", "false" and "0" false (any case); anything else,
     * null included, gives the default.
     */
    public static boolean stringToBoolean(String value, boolean defaultValue)
    {
        if (value != null)
        {
            String v = value.trim();
            // Only the trimmed text is compared. "1" matches, but "01" gives the default.
            if (v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true") || v.equals("1"))
            {
                return true;
            }
            if (v.equalsIgnoreCase("no") || v.equalsIgnoreCase("false") || v.equals("0"))
            {
                return false;
            }
        }
        return defaultValue;
    }

    //*********** Stored tables

    /**
     * The table stored by writeToPrefs in the named preferences, or defaultValue when none is
     * stored.
     */
    public static Hashtable<String, Object> readFromPrefs(Context context, String prefsName, Hashtable<String, Object> defaultValue)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The whole table is one JSON string under the "json" key.
        Hashtable<String, Object> stored = bfgSettings.readFromJSON(prefs.getString(PREFS_KEY_JSON, null), null);
        return (stored != null) ? stored : defaultValue;
    }

    /**
     * Stores the whole table, as JSON, in the named preferences.
     */
    public static void writeToPrefs(Context context, String prefsName, Hashtable<String, Object> table)
    {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // commit() writes before returning. Its result is not checked.
        prefs.edit().putString(PREFS_KEY_JSON, bfgSettings.writeToJSON(table)).commit();
    }

    /**
     * The named pasteboard item: a table kept as JSON in a file of that name in the app's files
     * directory. An empty table when none is stored.
     */
    public static Hashtable<String, Object> getPasteboardItem(String name)
    {
        Hashtable<String, Object> item = null;
        // A missing or unreadable file gives null data and so an empty table.
        byte[] data = dataWithContentsOfExternalFile(pasteboardFile(name).getPath());
        if (data != null)
        {
            try
            {
                item = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
            }
            catch (IOException e)
            {
            }
        }
        return (item != null) ? item : new Hashtable<String, Object>();
    }

    public static void setPasteboardItem(String name, Hashtable<String, Object> item)
    {
        try
        {
            // Replaces the file's whole content. A failed write is not reported to the caller.
            FileOutputStream out = new FileOutputStream(pasteboardFile(name));
            out.write(bfgSettings.writeToJSON(item).getBytes("UTF-8"));
            out.close();
        }
        catch (IOException e)
        {
        }
    }

    private static File pasteboardFile(String name)
    {
        return new File(bfgManager.getBaseContext().getFilesDir(), name);
    }

    //*********** Dates

    /**
     * True when the server-adjusted time is inside the window: start is required, end may be
     * null for no end. A missing or unreadable start, or an unreadable end, gives false. Both are
     * read as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
     */
    public static boolean isDateEnabled(String startDateTime, String endDateTime)
    {
        if (startDateTime == null)
        {
            return false;
        }
        // A formatter of its own for each call, in the device's zone like the shared one.
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date now = bfgTimeManager.sharedInstance().adjustedDate();
        try
        {
            // Both bounds are inclusive: a time equal to the start, or to the end, counts as
            // enabled.
            if (now.before(formatter.parse(startDateTime)))
            {
                return false;
            }
            if ((endDateTime != null) && now.after(formatter.parse(endDateTime)))
            {
                return false;
            }
        }
        catch (ParseException e)
        {
            return false;
        }
        return true;
    }

    /**
     * The date as reported to the services: "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String standardizedTime(Date date)
    {
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Written in UTC, so 18:30 on a device in UTC+2 is sent as "16:30:00".
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * The current server-adjusted time, as standardizedTime writes it.
     */
    public static String standardizedServerAdjustedTime()
    {
        return standardizedTime(bfgTimeManager.sharedInstance().adjustedDate());
    }

    //*********** Service URLs and keywords

    /**
     * The app and device fields sent with every service request.
     */
    private static Map<String, String> standardParameters()
    {
        // LinkedHashMap keeps the order the fields are put, so the query always lists them in this
        // order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("platform", "android");
        params.put("bundleID", getAppIdentifier());
        params.put("appVersion", getAppVersion());
        // Eight zero-padded hex digits, e.g. 0x1020300 is sent as "01020300".
        params.put("bfglib", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        params.put("bfgudid", bfgUDID());
        // String.valueOf turns a null Build field into the text "null".
        params.put("osVersion", String.valueOf(android.os.Build.VERSION.RELEASE));
        params.put("apiLevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
        params.put("deviceBrand", String.valueOf(android.os.Build.MANUFACTURER));
        params.put("deviceModel", String.valueOf(android.os.Build.MODEL));
        params.put("language", userPreferredLanguage());
        params.put("countryCode", Locale.getDefault().getCountry());
        params.put("resolution", getResolution());
        return params;
    }

    /**
     * Puts the server into VAR_SERVER (the debug setting of that name, else defaultServer) and
     * appends the standard fields as query parameters. For example
     * "VAR_SERVER/3/startup.php?package_version=0&" becomes
     * "https://server/3/startup.php?package_version=0&platform=android&bundleID=...".
     */
    public static String standardizeGetURL(String serverSettingName, String defaultServer, String url)
    {
        // Every VAR_SERVER in the URL is replaced, not only the first.
        StringBuilder full = new StringBuilder(url.replace("VAR_SERVER", bfgSettings.getString(serverSettingName, defaultServer)));
        // For example, "a/b" gets "?", "a?x=1" gets "&", and a URL ending in "?" or "&" is
        // extended as it is.
        if (full.indexOf("?") == -1)
        {
            full.append('?');
        }
        else if ((full.charAt(full.length() - 1) != '?') && (full.charAt(full.length() - 1) != '&'))
        {
            full.append('&');
        }
        boolean first = true;
        for (Map.Entry<String, String> param : standardParameters().entrySet())
        {
            if (!first)
            {
                full.append('&');
            }
            // Keys and values are URL-encoded, so a space in the model name goes as "%20".
            full.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            first = false;
        }
        return full.toString();
    }

    /**
     * A form body "key=value&key=value": the standard fields when asked for, then the given
     * fields. Not URL-encoded: bfgURLConnection encodes the body it sends.
     */
    public static String standardizePostPayload(boolean includeStandardFields, Hashtable<String, Object> fields)
    {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        if (includeStandardFields)
        {
            payload.putAll(standardParameters());
        }
        if (fields != null)
        {
            // The given fields come after the standard ones. A given key equal to a standard one
            // replaces its value but keeps its place in the order.
            payload.putAll(fields);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> field : payload.entrySet())
        {
            if (body.length() > 0)
            {
                body.append('&');
            }
            body.append(field.getKey()).append('=').append(field.getValue());
        }
        return body.toString();
    }

    public static String replaceString(String source, String keyword, String replacement)
    {
        return source.replace(keyword, replacement);
    }

    /**
     * Fills VAR_U1LINK, the link's "u1" tracking value, with the game id and where the link was
     * followed from ("web" for the web browser, else the dashboard type: "no", "fs", "pm"), e.g.
     * "engine_fs".
     */
    public static String replace_U1LINK_Keywords(String url, String linkSource)
    {
        // The value is encoded, so a link source with spaces or "&" cannot break the query.
        return url.replace("VAR_U1LINK", Uri.encode(lastPartOfBundleIdentifier() + "_" + linkSource));
    }

    /**
     * Fills the keywords VAR_UDID, VAR_GAME_ID, VAR_LANGUAGE and VAR_PLATFORM. A null value uses
     * this device's and app's own: the BFGUDID, the last part of the package name and the
     * language code.
     */
    public static String replaceURLKeywords(String bfgudid, String gameId, String url, String language)
    {
        String udid = (bfgudid != null) ? bfgudid : bfgUDID();
        String game = (gameId != null) ? gameId : lastPartOfBundleIdentifier();
        String lang = (language != null) ? language : userPreferredLanguage();
        // VAR_PLATFORM gets a fixed text that needs no encoding.
        return url.replace("VAR_UDID", Uri.encode(udid))
                .replace("VAR_GAME_ID", Uri.encode(game))
                .replace("VAR_LANGUAGE", Uri.encode(lang))
                .replace("VAR_PLATFORM", "android");
    }

    //*********** Files and data

    /**
     * Reads the stream to its end. The caller closes it.
     */
    public static byte[] dataFromInputStream(InputStream stream) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read() gives -1 only at the end of the stream. A short read just loops again.
        while ((read = stream.read(buffer)) != -1)
        {
            data.write(buffer, 0, read);
        }
        return data.toByteArray();
    }

    /**
     * The whole file at an absolute path, or null when it cannot be read.
     */
    public static byte[] dataWithContentsOfExternalFile(String filePath)
    {
        byte[] data = null;
        try
        {
            FileInputStream stream = new FileInputStream(filePath);
            data = dataFromInputStream(stream);
            stream.close();
        }
        catch (IOException e)
        {
        }
        return data;
    }

    public static boolean deleteFile(String filePath)
    {
        // False when the file does not exist or cannot be deleted.
        return new File(filePath).delete();
    }

    /**
     * Replaces the extension after the last dot of the name, e.g. "ad.png" with "webp" gives
     * "ad.webp"; a name without one gets it appended.
     */
    public static String changeExtension(String fileName, String extension)
    {
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        // A dot inside a directory name is ignored, e.g. "dir.v2/ad" gives "dir.v2/ad.webp".
        String base = (dot > slash) ? fileName.substring(0, dot) : fileName;
        return base + "." + extension;
    }

    /**
     * "/a/b/c.zip" gives "/a/b", "/c.zip" gives "/" and "c.zip" gives "".
     */
    public static String stringByDeletingLastPathComponent(String path)
    {
        int slash = path.lastIndexOf('/');
        if (slash > 0)
        {
            return path.substring(0, slash);
        }
        return (slash == 0) ? "/" : "";
    }

    /**
     * The path of a file shipped in the app's assets, as ZipLoaderVM.initFromZipFile takes it:
     * "assets/" + name.
     */
    public static String fullPathFromBundle(String fileName)
    {
        return "assets/" + fileName;
    }

    /**
     * The app's directory on external storage for cached files, or null when there is none.
     */
    public static String getExternalCachePath()
    {
        File dir = bfgManager.getBaseContext().getExternalCacheDir();
        // Null when external storage is not available.
        return (dir != null) ? dir.getAbsolutePath() : null;
    }

    /**
     * Loads an image, preferring a downloaded copy in packagePath (as named, or as .webp) over
     * the one in the bundled zip. Names are matched for the device's language and formats. The
     * result is scaled by scale; null when the image is found nowhere or cannot be decoded.
     */
    public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String fileName, float scale, String packagePath)
    {
        Bitmap bitmap = null;
        if (packagePath != null)
        {
            File file = new File(packagePath, zipFile.findDeviceAppropriateName(fileName, packagePath));
            File webpFile = new File(packagePath, zipFile.findDeviceAppropriateName(changeExtension(fileName, "webp"), packagePath));
            // The file as named is preferred over its .webp copy when both exist.
            if (file.exists())
            {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
            else if (webpFile.exists())
            {
                bitmap = bfgWebp.decodeWebPFromFile(webpFile.getPath());
            }
        }
        // Reached also when a downloaded file exists but fails to decode.
        if (bitmap == null)
        {
            try
            {
                // The bundled zip is not open when its load failed, which the lookup meets as an
                // exception.
                byte[] data = zipFile.fileAddress(zipFile.findDeviceAppropriateName(fileName));
                if (data != null)
                {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // BitmapFactory gives null for data it cannot decode. That data is then tried
                    // as WebP.
                    if (bitmap == null)
                    {
                        bitmap = bfgWebp.decodeWebPFromData(data, scale);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        // A scale of 1.0 skips the copy. Sizes are rounded, so 101x50 at 0.5 gives 51x25.
        if ((bitmap != null) && (scale != 1.0f))
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }
}
