/*
 * Collects device, app, network and locale details once at construction and exposes them through
 * getters. Each lookup has its own try block, so a failed or missing service leaves only that
 * field null or zero. The advertising id and limit-ad-tracking flag are static and are filled by a
 * background task that starts whenever no id is known yet, so early reads return null and false. A
 * per-install UUID is kept in shared preferences, and orientation is recomputed on each call while
 * the context is still reachable.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Returns the limit-ad-tracking flag, which stays false until the background lookup succeeds.
     */
    public boolean getDnt() {
        return isLimitAdTrackingEnabled;
    }

    public String getLanguage() {
        return language;
    }

    public Location getLocation() {
        return lastKnownLocation;
    }

    /**
     * Serves as both the preferences file name and the key inside that file.
     */
    static String BELBELIX_UUID = "BelbelixUUID";

    /**
     * These statics are written on the background task's thread and read from other threads, and
     * every DeviceInfo instance shares them. Once the flag is true, later lookups are skipped.
     */
    static volatile boolean hasRequestedAdvertisingId = false;
    static volatile boolean isLimitAdTrackingEnabled = false;
    static volatile String advertisingInfoId = null;
    static String uuid = null;

    String packageName = null;
    String appName = null;
    String versionName = null;
    String networkOperatorName = null;
    String mcc = null;
    String mnc = null;
    String simCountryIso = null;
    Location lastKnownLocation = null;
    String language = null;
    ConnectivityManager connectivityManager = null;
    int screenWidth;
    int screenHeight;
    String orientation;

    /**
     * Held weakly so that this object does not keep the context alive. getOrientation falls back
     * to the cached value once the context has been collected.
     */
    WeakReference<Context> weakContext = null;

    DeviceInfo(Context context) {

        weakContext = new WeakReference<>(context);

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Picks the best enabled provider under default criteria. Without location permission
            // the lookup can throw, and the catch then leaves the location null.
            String lastKnownProvider = locationManager.getBestProvider(new Criteria(), true);
            if(lastKnownProvider != null) lastKnownLocation = locationManager.getLastKnownLocation(lastKnownProvider);
        } catch (Exception e) {
            lastKnownLocation = null;
        }

        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
        }

        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
        }

        try {
            versionName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        try {
            appName = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
        }

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                networkOperatorName = manager.getNetworkOperatorName();
            } catch (Exception e) {
            }

            try {
                // The SIM operator string is the country code followed by the network code. For
                // example, 310260 gives mcc 310 and mnc 260.
                if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String operator = manager.getSimOperator();
                    mcc = operator.substring(0, 3);
                    mnc = operator.substring(3);
                }
            } catch (Exception e) {
            }

            try {
                simCountryIso = manager.getSimCountryIso();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        try {
            // Gives the language code of the configured locale, for example "en".
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
        }

        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
        }

        orientation = getOrientation(context);

        // Starts the lookup only while no id is known. From Honeycomb on it runs on the SDK's
        // executor; before that it uses plain execute.
        if(advertisingInfoId == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AdvertisingIdTask(context).executeOnExecutor(Belbelix.Executor);
            } else {
                new AdvertisingIdTask(context).execute();
            }
        }

        // Reuses the stored UUID, or creates one and commits it synchronously. The random default
        // passed to getString applies only if the stored value can't be read.
        SharedPreferences sharedPreferences = context.getSharedPreferences(BELBELIX_UUID, Context.MODE_PRIVATE);

        if(sharedPreferences != null) {
            if(sharedPreferences.contains(BELBELIX_UUID)) {
                uuid = sharedPreferences.getString(BELBELIX_UUID, UUID.randomUUID().toString());
            } else {
                uuid = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(BELBELIX_UUID, uuid).commit();
            }
        }

        // If preferences were unavailable and no earlier instance set a UUID, a temporary id
        // prefixed TMP- is used for this process.
        if(TextUtils.isEmpty(uuid)) {
            uuid = "TMP-"+UUID.randomUUID().toString();
        }

    }

    /**
     * Makes a blocking Play services call, so it must run off the UI thread, as AdvertisingIdTask
     * does. The finally block marks the request done even on failure, so a failed lookup is not
     * retried in this process and the id stays null.
     */
    public void requestAdvertisingIdNotInUIThread(Context context) {

        if(!hasRequestedAdvertisingId) {

            AdvertisingIdClient.Info adInfo = null;
            try {

                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                advertisingInfoId = adInfo.getId();
                isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();

            } catch (IOException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Google play Services: IOException", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Google play Services: GooglePlayServicesNotAvailableException", e);
            } catch (GooglePlayServicesRepairableException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Google play Services: GooglePlayServicesRepairableException", e);
            } catch (IllegalStateException e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Google play Services: IllegalStateException", e);
            } catch (Exception e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Google play Services", e);
            } finally {
                hasRequestedAdvertisingId = true;
            }
        }
    }

    /**
     * Runs the blocking advertising id lookup on a background thread and drops its context
     * reference afterwards.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        Context context;

        AdvertisingIdTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestAdvertisingIdNotInUIThread(context);
            context = null;
            return null;
        }
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceManufacturer() { return Build.MANUFACTURER; }

    public String getPlatform() { return "Android"; }

    public String getCarrier() { return networkOperatorName; }

    public String getMCC() { return mcc; }

    public String getMNC() { return mnc; }

    /**
     * Returns the runtime's default HTTP user agent, taken from the http.agent system property.
     */
    public String getUA() { return System.getProperty("http.agent"); }

    public String getOSVersion() { return Build.VERSION.RELEASE; }

    public int getOSVersionInt() { return Build.VERSION.SDK_INT; }

    public String getPackageName() { return packageName; }

    public String getVersionName() { return versionName; }

    public String getAppName() { return appName; }

    public String getUUID() { return uuid; }

    public int getScreenWidth() {return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    public String getAdvertisingId() { return advertisingInfoId; }

    /**
     * Passes the advertising id through Utils.encrypt; the id is null until the lookup completes.
     */
    public String getDigestedAdvertisingId() { return Utils.encrypt(getAdvertisingId()); }

    public String getSimCountryIso() {
        return simCountryIso;
    }

    public String getOrientation() {
        // Refreshes the value from the live context when it is still reachable, so a rotation
        // after construction is reflected. Otherwise it returns the last computed value.
        if(weakContext != null && weakContext.get() != null) this.orientation = getOrientation(weakContext.get());
        return orientation;
    }

    private String getOrientation(Context context) {

        // Returns UNDEFINED for a null context, and the catch below does the same when the
        // configuration can't be read.
        if(context == null) return "UNDEFINED";

        int screenOrientation;
        try {
            screenOrientation = context.getResources().getConfiguration().orientation;
        } catch(Exception e) {
            screenOrientation = Configuration.ORIENTATION_UNDEFINED;
        }

        // Square orientation and any unknown value both map to UNDEFINED.
        switch(screenOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "PORTRAIT";

            case Configuration.ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";

            case Configuration.ORIENTATION_SQUARE:
                return "UNDEFINED";

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Returns OpenRTB connection type codes as strings: 0 unknown or disconnected, 2 wifi, 3
     * cellular of unknown generation, 4 2G, 5 3G, 6 4G. For example, an active mobile network with
     * subtype LTE gives 6, and a connected network that is neither wifi nor mobile stays 0.
     */
    public String getOpenRTBConnectionType() {

        String connectionType = "0"; // Unknown thus far

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if(activeNetwork != null && activeNetwork.isConnected()) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = "2";
            } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 3 is set before the switch as the result for cellular subtypes not listed below,
                // and the default case repeats it.
                connectionType = "3";

                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionType = "4";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        connectionType = "5";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionType = "6";
                        break;
                    default:
                        connectionType = "3";
                }

            }

        }

        return connectionType;
    }

}
