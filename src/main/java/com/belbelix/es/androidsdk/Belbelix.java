package com.belbelix.es.androidsdk;

import android.content.Context;
import android.os.Build;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The Belbelix class enables and handles all the setup of
 * Belbelix Android SDK.
 * Using this class the api key can be set, the logger can be activated and
 * information about Belbelix SDK can be retrieved.
 */
public class Belbelix {

    final int MIN_SDK_SUPPORTED_VERSION = 10;
    final int DEVICE_ANDROID_VERSION = Build.VERSION.SDK_INT;
    DeviceInfo deviceInfo = null;
    String apiKey = null;
    /**
     * Defaults to an empty string rather than null.
     */
    String mediationAdapter = "";
    boolean inSandbox = false;
    String latestInitPlacement = "";

    /**
     * A single-thread executor, so submitted tasks run one at a time in submission order.
     */
    public static final Executor Executor = Executors.newSingleThreadExecutor();

    /**
     * On a null context or an Android version below 10, the constructor returns early. The
     * instance is still created, but deviceInfo stays null and DynamicConfiguration is not
     * initialized.
     */
    private Belbelix(Context context) {
        if (context == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Context not passed");
            return;
        }

        if (DEVICE_ANDROID_VERSION < MIN_SDK_SUPPORTED_VERSION) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Android SDK version not supported");
            return;
        }

        DynamicConfiguration.initialize(context);

        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
    }

    static Belbelix _instance = null;

    /**
     * Static method to retrieve the Belbelix instance.
     */
    public static Belbelix getInstance() {
        // Returns null until getInstance(Context) has run once.
        return _instance;
    }


    /**
     * Static method to retrieve the Belbelix instance.
     */
    public static Belbelix getInstance(Context context) {
        // The context is used only on the first call. Later calls return the existing instance and
        // ignore their argument, even when the first setup returned early.
        if (_instance == null) {
            _instance = new Belbelix(context);
        }
        return _instance;
    }

    /**
     * Non-static method to set the Belbelix api key
     * @param key String object used as api key.
     */
    public void setKey(String key) {
        apiKey = key;
    }

    /**
     * Non-static method for logger setup
     * @param enable boolean value
     * @param logLevel the logger level
     */

    public void setLogger(boolean enable, String logLevel) {
        if (enable) {
            BelbelixLogger.enableWithLevel(logLevel);
        }
        else {
            BelbelixLogger.disable();
        }
    }

    /**
     * Non-static method for using Mediation
     * @param adPartners String value of the mediation ad partner
     */
    public void setMediationAdapter(String adPartners) {
        mediationAdapter = adPartners;
    }

    /**
     * Non-static method to retrieve the Belbelix Api Key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Non-static method to retrieve the Belbelix mediation adapter
     */
    public String getMediationAdapter() {
        return mediationAdapter;
    }

    /**
     * Non-static method for enabling sandbox
     * @param value true to enable sandbox
     */
    public void setSandbox(boolean value) {
        inSandbox = value;
    }

    /**
     * Non-static method to retrieve the inSandbox value
     */
    public boolean isInSandbox() {
        return inSandbox;
    }


    /**
     * Static method to retrieve the SDK version
     */
    public static final String getSDKVersion() {
        return "3.7.0";
    }

    /**
     * Static method to retrieve the API version
     */
    public static final String getApiVersion() {
        return "2.9.0";
    }

     /**
     * Non-static method to retrieve DeviceInfo object
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setLatestInitPlacement(String latestInitPlacement) {
        this.latestInitPlacement = latestInitPlacement;
    }

    public String getLatestInitPlacement() {
        return this.latestInitPlacement;
    }
}
