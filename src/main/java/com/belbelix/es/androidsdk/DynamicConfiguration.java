package com.belbelix.es.androidsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles dynamic configuration stuff
 */
public class DynamicConfiguration {
    public static final String GENERAL = "general";
    public static final String PLACEMENTS = "placements";
    private static final String PREFS_NAME = "AvoConf";
    private static final String VERSION = "version";
    private static SharedPreferences mPrefs;
    /**
     * Flattened settings, keyed "<PREFERENCE KEY>_<MEMBER>" in upper case (e.g.
     * "GENERAL_ADREQTIMEOUT"), plus "VERSION". loadCachedInMemory rebuilds it from the stored
     * preferences.
     */
    protected static HashMap<String, String> mCachedValues = new HashMap<>();

    /**
     * Provide values for all various possible settings
     */
    public enum Settings {
        /**
         * Defaults are kept as strings. getDefaultInt parses the numeric ones; for logger it
         * returns null because the value is not a number. getDefaultBoolean reads "true" as true
         * and anything else as false.
         */
        logger(BelbelixLogger.Levels.ERROR.name()),
        adReqTimeout("10000"),
        trackerReqTimeout("10000"),
        trackerReqRetries("2"),
        imageReqTimeout("10000"),
        videoReqTimeout("10000"),
        loggerReqTimeout("10000"),
        loggerBatchTimeout("1000"),
        impressionManagerInterval("100"), //milliseconds
        impressionModelExpirationTimeout("30000"), //milliseconds
        visibilityPercentage("100"),       //percent
        visibilityMinTime("1000"),         //milliseconds
        bufferMin("0"),                    //number
        bufferTimeout("1800000"),          //milliseconds
        slotsMax("4"),                     //number
        slotsMin("1"),                     //number
        slotsDecrease("1"),                //number
        positionStart("1"),                //number
        positionFreq("5"),                 //number
        carouselLength("1"),               //number
        vastLoadTimeout("5000"),           //milliseconds
        maxRedirections("3"),              //number
        autoplay("true"),
        mute("true"),
        preloadVast("false"),
        videoVisibilityPercentage("50"),
        videoPausable("true");
        private final String value;

        Settings(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Return the version of the current properties
     *
     * @return version number as string
     */
    public static String getVersion() {
        // Returns "" when nothing is cached. Any response carrying a non-empty version then
        // differs and triggers update(). A response with no version compares equal and is ignored.
        return (mCachedValues == null) ? "" : mCachedValues.get(VERSION.toUpperCase()) == null ? "" : mCachedValues.get(VERSION.toUpperCase());
    }

    /**
     * Get a string value based on a placement id
     *
     * @param placementID belbelix placement id
     * @param value       possible selection
     * @return String value or null
     */
    public static String getString(String placementID, Settings value) {
        String key;
        try {
            // Both parts are upper-cased to match how loadCachedInMemory stores keys, so lookups
            // ignore case. A null placementID throws here, and the catch turns that into null.
            key = placementID.toUpperCase() + "_" + value.name().toUpperCase();
            if (mCachedValues.containsKey(key)) {
                return mCachedValues.get(key);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Return the default value of a Settings key
     *
     * @param value key of Settings
     * @return default value
     */
    public static String getDefaultString(Settings value) {
        return value.value();
    }

    /**
     * Get an int value based on a settings key
     *
     * @param placementID belbelix placement id
     * @param value       possible selection
     * @return int value or null
     */
    public static Integer getInt(String placementID, Settings value) {
        String key;
        Integer returnValue;

        try {
            key = placementID.toUpperCase() + "_" + value.name().toUpperCase();
            if (!mCachedValues.containsKey(key)) {
                return null;
            }
            // A stored value that is not an integer makes parseInt throw, so the caller gets null
            // rather than an exception.
            returnValue = Integer.parseInt(mCachedValues.get(key));
        } catch (Exception e) {
            return null;
        }

        return returnValue;
    }

    /**
     * Returns null only when there is no stored int and the enum default is not numeric either
     * (logger).
     */
    public static Integer getIntFallbackToDefault(String placementID, Settings value) {
        Integer result = getInt(placementID, value);
        return result == null ? getDefaultInt(value) : result;
    }

    /**
     * Get an int value based on a placement id
     *
     * @param placementID belbelix placement id
     * @param value       possible selection
     * @return fallback of int value if none is set
     */
    public static Integer getInt(String placementID, Settings value, Integer fallback) {
        Integer result = getInt(placementID, value);

        if (result == null) {
            // An explicit fallback wins over the enum default. The default is used only when
            // fallback is null.
            result = fallback != null ? fallback : getDefaultInt(value);
        }

        return result;
    }

    /**
     * Return the default value of a Settings key
     *
     * @param value key of Settings
     * @return default value
     */
    public static Integer getDefaultInt(Settings value) {
        Integer returnValue;

        try {
            returnValue = Integer.parseInt(value.value());
        } catch (Exception e) {
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Get a boolean value based on a placement id
     *
     * @param placementID belbelix placement id
     * @param value       possible selection
     * @return boolean value or the default value if there is no such key
     */
    public static boolean getBoolean(String placementID, Settings value) {
        String key;

        // There is no try/catch here, so placementID must be non-null.
        key = placementID.toUpperCase() + "_" + value.name().toUpperCase();
        if (mCachedValues.containsKey(key)) {
            // Any stored value other than "true" (case-insensitive) reads as false; it does not
            // fall back to the default.
            return Boolean.parseBoolean(mCachedValues.get(key));
        } else {
            return getDefaultBoolean(value);
        }
    }

    /**
     * Get a boolean value based on a placement id
     *
     * @param placementID belbelix placement id
     * @param value       possible selection
     * @return fallback of boolean value if none is set
     */
    public static boolean getBoolean(String placementID, Settings value, boolean fallback) {
        // Null when nothing is stored, so the fallback wins over the enum default.
        String stored = getString(placementID, value);
        Boolean result = (stored == null) ? null : Boolean.parseBoolean(stored);

        if (result == null) {
            return fallback;
        } else {
            return result;
        }
    }

    /**
     * Return the default value of a Settings key
     *
     * @param value key of Settings
     * @return default value
     */
    public static boolean getDefaultBoolean(Settings value) {
        return Boolean.parseBoolean(value.value());
    }

    /**
     * Initializes Dynamic Configuration
     *
     * @param context any context; its application context is used.
     */
    public static void initialize(Context context) {
        mPrefs = null;
        // Only the application context reaches the static preferences, so no Activity is held by
        // this class.
        Context appContext = context.getApplicationContext();
        mPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mPrefs.getAll();

        // The cache is filled only on the first initialize; later calls keep the in-memory values
        // until update() reloads them.
        if (mCachedValues == null || mCachedValues.size() == 0) {
            loadCachedInMemory();
        }
    }

    /**
     * Rebuilds the cache from preferences. "version" is copied as is. Every other entry is parsed
     * as a JSON object and each member except "id" becomes "<KEY>_<MEMBER>". Example: "general" =
     * {"adReqTimeout":"5000"} gives GENERAL_ADREQTIMEOUT = "5000". Entries that do not parse are
     * skipped.
     */
    protected static void loadCachedInMemory() {
        if (mCachedValues != null) {
            mCachedValues.clear();
            mCachedValues = null;
        }
        // A fresh map is assigned before reading, so mCachedValues is never null after this, even
        // if reading fails.
        mCachedValues = new HashMap<>();

        try {
            Map<String, ?> storedValues = mPrefs.getAll();
            Iterator it = storedValues.entrySet().iterator();

            String key;
            String keyInner;
            Map.Entry entry;
            JSONObject placement;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                if (key.equalsIgnoreCase(VERSION)) {
                    mCachedValues.put(VERSION.toUpperCase(), entry.getValue().toString());
                } else {
                    try {
                        placement = new JSONObject(entry.getValue().toString());
                        Iterator<String> inner = placement.keys();

                        while (inner.hasNext()) {
                            keyInner = inner.next();
                            if (!keyInner.equalsIgnoreCase("id")) {
                                // optString turns numbers and booleans into strings, which getInt
                                // and getBoolean parse back.
                                mCachedValues.put(key.toUpperCase() + "_" + keyInner.toUpperCase(), placement.optString(keyInner));
                            }
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * clear and update dynamic configuration on a successful handshake response
     *
     * @param response upodated dynamic configuration
     * @return true if configuration was updated
     */
    public static boolean update(JSONObject response) {
        // A null response leaves the stored configuration untouched.
        if (response == null) {
            return false;
        }
        boolean updated = false;
        JSONArray array;
        String version = response.optString(VERSION);

        // Only a version change rewrites the configuration. The same version with different
        // content is ignored.
        if (!TextUtils.equals(version, getVersion())) {
            updated = true;
            SharedPreferences.Editor editor = mPrefs.edit();

            //CLEAN DYNAMIC CONFIGURATION
            editor.clear();
            // The editor applies clear() before the puts on commit, so placements missing from the
            // new response are removed.
            editor.putString(VERSION, version);

            //UPDATE DYNAMIC CONFIGURATION
            JSONObject general = response.optJSONObject(GENERAL);
            if (general != null) {
                editor.putString(GENERAL, general.toString());
            }

            array = response.optJSONArray(PLACEMENTS);
            if (array != null) {
                JSONObject placement;
                for (int i = 0, length = array.length(); i < length; ++i) {
                    placement = array.optJSONObject(i);
                    if (placement != null) {
                        // Each placement is stored under its "id"; when ids repeat, the last one
                        // wins.
                        editor.putString(placement.optString("id"), placement.toString());
                    }
                }
            }

            // commit() writes synchronously, so the reload below reads the new values.
            editor.commit();

            //UPDATE CACHED IN MEMORY
            loadCachedInMemory();
        }
        return updated;
    }

}
