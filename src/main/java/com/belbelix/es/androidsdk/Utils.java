/*
 * Static helpers shared across the SDK: view-hierarchy visibility checks and view replacement,
 * dp-to-pixel and text measurement, stream copying, hashing to hex strings, URL classification,
 * and dispatch of tracker URLs to a background thread. The largest flow is redirectUser. It uses
 * isActivityAvailable to choose between starting RedirectActivity and adding a redirect fragment,
 * with classExists deciding which fragment type. It then calls triggerTracker and the listener
 * whether or not the redirect succeeded. getProgressToTrigger turns a video model's named tracker
 * events into percentage keys so trackers can be looked up by playback progress. The only mutable
 * static state is the lazily compiled colour pattern used by validateColor.
 */
package com.belbelix.es.androidsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.vastparser.VideoEvents;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Scheme and host constants compared by isHttpUrl and isGooglePlayStoreUrl; the comparisons
     * use equals, so they are case-sensitive.
     */
    static final String HTTP = "http";

    static final String HTTPS = "https";

    static final String MARKET = "market";

    static final String MARKET_ANDROID_COM = "market.android.com";

    static final String PLAY_GOOGLE_COM = "play.google.com";

    /**
     * Null until validateColor first runs with non-empty text; it is compiled then and reused on
     * later calls.
     */
    private static Pattern hexColorPattern = null;

    /**
     * If either view is null, the function returns false.
     *
     * @return true if childView and all its ancestors up to aView are visible and aView is one of those ancestors.
     */
    public static boolean areAllAnchestorsVisible(View childView, View aView) {
        if (aView == null || childView == null) {
            return false;
        }
        // When both arguments are the same view, only that view's own visibility counts.
        if (aView == childView) {
            return childView.getVisibility() == View.VISIBLE;
        }

        View ancestor = childView;
        // result starts as the child's own visibility, so an invisible or gone child skips the
        // walk entirely.
        boolean result = ancestor != null && ancestor.getVisibility() == View.VISIBLE;
        // Each iteration moves up one parent and ANDs its visibility into result. The walk stops
        // at aView, at the first non-visible view, or when moving up fails.
        while (result && ancestor != null && ancestor != aView) {
            try {
                // The parent may not be a View (e.g. at the root of the hierarchy).
                ancestor = (View) ancestor.getParent();
                result = result && ancestor.getVisibility() == View.VISIBLE;
            } catch (Exception e) {
                // A parent that is null or not a View throws here (NullPointerException or
                // ClassCastException). Clearing ancestor ends the loop with result still true, so
                // the check below turns it false because aView was never reached.
                ancestor = null;
            }
        }

        // Finally, check if aView was part of view's parent hierarchy
        if (result) {
            // Example: child, then parent, then aView, all VISIBLE, leaves ancestor == aView and
            // gives true; if the parent is GONE, the loop stops with result false before reaching
            // aView.
            result = ancestor == aView;
        }

        return result;
    }

    /**
     * Loads the class by name with Class.forName, which also initialises it. Any throwable,
     * including linkage errors, is reported as the class being absent.
     */
    static boolean classExists(String className) {
        boolean classExist = false;
        try {
            Class.forName(className);
            classExist = true;
        } catch (ClassNotFoundException e) {
            //do nothing. Class does not exist.
        } catch (Exception | Error e) {
            //do nothing. Some other exception happened
        } catch (Throwable t) {
            //do nothing.
        }
        return classExist;
    }

    /**
     * Accepts null. An IOException from close is logged at WARN and swallowed, so callers can use
     * this in finally blocks without masking an earlier exception.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Unable to close stream: " + e.toString());
            }
        }
    }

    /**
     * Strips a leading "video" prefix and lowercases the next character, e.g. "videoFirstQuartile"
     * becomes "firstQuartile", the form of the VideoEvents names. Null, empty and non-prefixed
     * input is returned unchanged.
     */
    public static String convertBelbelixEventsToVast(String event) {
        if (!TextUtils.isEmpty(event) && event.startsWith("video")) {
            char[] sub = event.substring("video".length()).toCharArray();
            sub[0] = Character.toLowerCase(sub[0]);

            event = new String(sub);
        }
        return event;
    }

    public static int convertToPixels(float dp, Context context) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 10dp at
        // density 1.5 gives 15.0 → 15, and 3dp at density 1.33 gives 3.99 + 0.5 → 4.
        return (int) (px + 0.5f);
    }

    /**
     * Copies in 16 KiB chunks until read returns -1, then flushes the target. Neither stream is
     * closed, so the caller owns both. Null streams are rejected with an IOException rather than a
     * NullPointerException.
     */
    public static void copyStreamTo(InputStream source, OutputStream target) throws IOException {
        if (source == null || target == null) {
            throw new IOException("Unable to copy from or to a null stream.");
        }
        final int bufferSize = 16384;
        int bytesRead;
        byte[] buffer = new byte[bufferSize];

        for (; ; ) {
            bytesRead = source.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            // Only bytesRead bytes are written, because the last read usually fills the buffer
            // only partly.
            target.write(buffer, 0, bytesRead);
        }

        target.flush();
    }

    /**
     * Returns a RelativeLayout holding a wrap-content ProgressBar centred in it; the container's
     * own size is left to the layout params the caller attaches.
     */
    static View createLoader(Context context) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        ProgressBar progressBar = null;
        try {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        } catch (Exception ignore) {
            //if it fails, we show the default progress bar from the old constructor
            progressBar = new ProgressBar(context);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        relativeLayout.addView(progressBar, layoutParams);
        return relativeLayout;
    }

    /**
     * Encrypt string
     * to SHA-1 for the udid(Unique Device ID)
     */
    public static String encrypt(String vData) {
        // Returns the SHA-1 digest of the UTF-8 bytes as 40 lowercase hex characters. Null or
        // empty input and every failure return an empty string after a WARN log.
        if (TextUtils.isEmpty(vData)) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Problem on encrypt, input is empty");
            return "";
        }
        try {
            String hex = "";
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(vData.getBytes("UTF-8"));
            byte[] shaEncrypted = digest.digest();

            for (byte byteEncrypted : shaEncrypted) {

                // Adding 0x100 before formatting guarantees three hex digits, and dropping the
                // first keeps a zero-padded pair, e.g. byte 0x0A → 0x10A → "10a" → "0a".
                hex += Integer.toString((byteEncrypted & 0xff) + 0x100, 16).substring(1);
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Problem with udID: " + e.toString());
            return "";
        } catch (UnsupportedEncodingException e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Problem with udID: " + e.toString());
            return "";
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Problem with udID: " + e.toString());
            return "";
        }
    }

    /**
     * @return a recommended amount of free memory in bytes for use with memory caches
     */
    public static int getAvailableMemoryCacheSizeBytes(Context context) throws Exception {
        // The budget is one seventh of the heap memory class, which is in megabytes, e.g. a class
        // of 64 gives 1024*1024*64/7 = 9586980 bytes after integer division.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isLargeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = activityManager.getMemoryClass();
        // The large class is used only when the manifest requests a large heap. The call goes
        // through ActivityManagerHoneycomb so that the API 11 method is reached only on devices
        // that have it.
        if (isLargeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(activityManager);
        }

        return 1024 * 1024 * memoryClass / 7;
    }

    /**
     * Maps tracker event names to integer progress percentages. start, firstQuartile, midpoint,
     * thirdQuartile and complete map to 0, 25, 50, 75 and 100; "progress_NN%" maps to NN; other
     * "progress_" events map to their offset's share of model.duration. Events matching none of
     * these are dropped, and trackers that land on the same key are merged into one list. A null
     * model returns null.
     */
    static SparseArray<List<String>> getProgressToTrigger(VideoModel model) {
        if (model == null) {
            return null;
        }

        SparseArray<List<String>> result = new SparseArray<>();

        for (Map.Entry<String, List<String>> entry : model.trackers.entrySet()) {
            String event = entry.getKey();
            List<String> trackers = entry.getValue();
            Integer key;

            if (VideoEvents.start.name().equalsIgnoreCase(event)) {
                key = 0;
            } else if (VideoEvents.firstQuartile.name().equalsIgnoreCase(event)) {
                key = 25;
            } else if (VideoEvents.midpoint.name().equalsIgnoreCase(event)) {
                key = 50;
            } else if (VideoEvents.thirdQuartile.name().equalsIgnoreCase(event)) {
                key = 75;
            } else if (VideoEvents.complete.name().equalsIgnoreCase(event)) {
                key = 100;
            } else if (event.startsWith(VideoEvents.progress.name())) {
                String progress = event.substring(VideoEvents.progress.name().length() + 1); // + 1 for '_'

                if (TextUtils.isEmpty(progress)) {
                    continue;
                } else if (progress.endsWith("%")) {
                    // Fractional percentages are truncated, e.g. "progress_12.5%" leaves "12.5"
                    // and gives key 12.
                    key = Double.valueOf(progress.substring(0, progress.length() - 1)).intValue();
                } else {
                    long milliseconds = com.belbelix.es.vastparser.Utils.convertDuration(progress);
                    // The offset in milliseconds becomes a truncated percentage of model.duration,
                    // e.g. an offset converting to 15000 with a duration of 60000 gives
                    // 15000/60000*100 = 25, so it merges with firstQuartile's trackers.
                    key = (int) ((double) milliseconds / model.duration * 100.0);
                }

            } else {
                continue;
            }

            //merge trackers with different time format
            List<String> list = result.get(key);
            // Reusing an existing list makes different spellings of the same point share one list;
            // an entry with null trackers still creates an empty list for its key.
            if (list == null) {
                list = new ArrayList<>();
            }

            if (trackers != null) {
                list.addAll(trackers);
            }

            result.put(key, list);
        }

        return result;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Measures the text with the label's current paint (typeface and size) without laying it out.
     * The bounds are relative to the baseline origin, so top is normally negative.
     */
    public static Rect getTextBoundsWithoutRender(TextView label, String text) {
        Rect bounds = new Rect();
        TextPaint paint = label.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);

        return bounds;
    }

    /**
     * Reports whether any activity matches the intent under MATCH_DEFAULT_ONLY, the set
     * startActivity chooses from. Any exception from the package manager counts as unavailable.
     */
    static boolean isActivityAvailable(Context context, Intent data) {
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(data, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Play Store links and anything without an http or https scheme count as deep links. For
     * example, a market: URI, a custom app scheme, or an https link on play.google.com are deep
     * links, while other https pages are not. null is a deep link because isHttpUrl(null) is
     * false.
     */
    static boolean isDeepLink(String url) {
        return isGooglePlayStoreUrl(url) || !isHttpUrl(url);
    }

    static boolean isGooglePlayStoreUrl(String url) {
        // Matches on the host for web store links or on the market scheme; a schemeless, relative
        // string has a null host and scheme and does not match.
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            if (PLAY_GOOGLE_COM.equals(host) || MARKET_ANDROID_COM.equals(host) || MARKET.equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    static boolean isHttpUrl(String url) {
        if (url != null) {
            String scheme = Uri.parse(url).getScheme();
            if (HTTP.equals(scheme) || HTTPS.equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset as 32 lowercase
     * hex characters. Each byte is left-padded to two digits. If MD5 is unavailable, the empty
     * string is returned. downloadVideoUrl uses it to name temp files.
     */
    public static final String md5(final String stringToMd5) {
        String formatted = "";
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(stringToMd5.getBytes());
            byte[] hashedArray = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte hashedByte : hashedArray) {
                String singleByte = Integer.toHexString(hashedByte & 0xFF);
                while (singleByte.length() < 2) {
                    singleByte = "0" + singleByte;
                }
                stringBuilder.append(singleByte);
            }
            formatted = stringBuilder.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return formatted;
    }

    /**
     * Reads the whole stream into memory in 16 KiB chunks and returns the bytes; the stream is
     * left open for the caller to close.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int bytesRead;
        byte[] data = new byte[16384];
        while ((bytesRead = is.read(data, 0, data.length)) != -1) {
            output.write(data, 0, bytesRead);
        }
        output.flush();
        return output.toByteArray();
    }

    /**
     * It first tries to use the RedirectActivity class to handle the redirection. This is done with an Intent. If that
     * fails (i.e. the RedirectActivity is not declared in the AndroidManifest), then it tries to handle the redirection
     * through a transient RedirectFragmentCompat or RedirectFragment.
     * <p/>
     * If the activity is not a FragmentActivity and the platform fragments are not supported by the Android OS, then
     * the function redirects through an Intent.ACTION_VIEW Intent.
     */
    static boolean redirectUser(Activity activity, String url, List<String> clickTrackers, BaseListener baseListener) {
        // success becomes false only when an exception escapes the redirect steps; the trackers
        // and listener below run in both cases.
        boolean success = true;
        try {
            boolean didHandleInterceptionWithActivity = false;

            // First, let's try to use an activity
            Intent intent = new Intent(activity, RedirectActivity.class);
            intent.putExtra("URL", url);
            // Checking first means a RedirectActivity missing from the manifest is detected
            // without relying on ActivityNotFoundException.
            if (isActivityAvailable(activity, intent)) {
                try {
                    activity.startActivity(intent);
                    didHandleInterceptionWithActivity = true;
                    BelbelixLogger.BelbelixLog(true,
                            BelbelixLogger.Levels.DEBUG,
                            "Funnel|start RedirectActivity",
                            null);
                } catch (ActivityNotFoundException e) {
                    // still here for sanity. we checked if the activity was there above
                    didHandleInterceptionWithActivity = false;
                }
            }

            // Check if the activity still doesn't exist in AndroidManifest, or if the activity failed
            if (!didHandleInterceptionWithActivity) {

                boolean isFragmentActivity = false;

                // Import v4 Support Library only if it exists
                try {
                    // classExists guards the instanceof so that FragmentActivity is only resolved
                    // when the support library is present; any linkage error is swallowed and
                    // treated as not being a FragmentActivity.
                    if (classExists("android.support.v4.app.FragmentActivity")) {
                        isFragmentActivity = activity instanceof FragmentActivity;
                    }
                } catch (Throwable ignored) {
                }

                if (isFragmentActivity) {
                    RedirectFragmentCompat supportFragment = RedirectFragmentCompat.newInstance(url);
                    android.support.v4.app.FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    // The fragment is attached to android.R.id.content under the tag
                    // "BELBELIX_REDIRECT_FRAGMENT".
                    fragmentManager.beginTransaction()
                            .add(android.R.id.content, supportFragment, "BELBELIX_REDIRECT_FRAGMENT")
                            .commit();
                    BelbelixLogger.BelbelixLog(true,
                            BelbelixLogger.Levels.DEBUG,
                            "Funnel|add RedirectFragmentCompat",
                            null);
                } else {
                    // Below API 11 platform fragments are unavailable, so the URL is opened
                    // directly with an ACTION_VIEW intent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                        BelbelixLogger.BelbelixLog(true,
                                BelbelixLogger.Levels.DEBUG,
                                "Funnel|start Intent",
                                null);
                    } else {
                        RedirectFragment redirectFragment = RedirectFragment.newInstance(url);
                        android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                        fragmentManager.beginTransaction()
                                .add(android.R.id.content, redirectFragment, "BELBELIX_REDIRECT_FRAGMENT")
                                .commit();
                        BelbelixLogger.BelbelixLog(true,
                                BelbelixLogger.Levels.DEBUG,
                                "Funnel|add RedirectFragment",
                                null);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as no app handling the ACTION_VIEW intent or a fragment commit
            // throwing, is logged with the URL and reported by returning false.
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not redirect to URL", ex, "url",
                    url);
            success = false;
        }

        // send tracker events
        triggerTracker(clickTrackers);

        // notify listener
        if (baseListener != null) {
            baseListener.onAdClicked();
        }

        return success;
    }

    /**
     * Puts newView in oldView's place in the same parent, at the same child index, with oldView's
     * layout params and id, then requests layout. Copying the id keeps findViewById lookups and
     * RelativeLayout rules that refer to that id working. Throws if either view is null or oldView
     * has no parent.
     */
    static void swapView(View oldView, View newView) throws Exception {
        if (null == oldView || newView == null) throw new Exception("Could not replace null View");

        if (oldView.getParent() == null) throw new Exception("View doesn't include in layout");

        ViewGroup viewGroup = (ViewGroup) oldView.getParent();
        if (null != viewGroup) {
            int index = viewGroup.indexOfChild(oldView);
            ViewGroup.LayoutParams params = oldView.getLayoutParams();
            // Removing first frees the slot, so adding at the saved index puts newView exactly
            // where oldView was.
            viewGroup.removeView(oldView);
            viewGroup.addView(newView, index, params);
            newView.setId(oldView.getId());
            viewGroup.requestLayout();
        } else {
            throw new Exception("View hasn't added in ViewGroup");
        }
    }

    /**
     * Triggers the given tracker URLs on a background thread.
     *
     * @param urls list of links.
     */
    public static void triggerTracker(List<String> urls) {

        // There is no trackers
        if (urls == null || urls.size() <= 0) {
            return;
        }

        // Each call starts a new, unpooled thread for the whole list.
        Thread thread = new Thread(new UrlTrackerThread(urls));
        thread.start();
    }

    /**
     * Validate if the text can be used as a color definition
     *
     * @return true if the text could be used as color
     */
    public static boolean validateColor(String text) {

        // Accepts only the #RGB and #RRGGBB hex forms, e.g. "#fff" and "#1A2B3C" pass, while
        // "fff", "#ffff" and "#ffffffff" with alpha fail.
        if (text != null && !text.isEmpty()) {
            if (hexColorPattern == null) {
                // compiled lazily on first use
                hexColorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
            }

            Matcher m = hexColorPattern.matcher(text);

            return m.matches();

        }

        return false;
    }

    /**
     * Keeps the API 11 call in its own class, so the TargetApi annotation covers only this method,
     * and older devices reach it only behind the version check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static final class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }
}
