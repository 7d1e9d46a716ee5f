/*
 * Checks the lifecycle of a versioned remote configuration. The stub serves version 7 with a
 * carousel length of 3. The first request asks for one slot and the next asks for three, with the
 * version in its meta. The value survives a restart through stored preferences, and an update that
 * carries the same version is refused and changes nothing. The stub's own configuration is put
 * back afterwards.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DynamicConfigurationTest extends StandInTest {

    /**
     * Builds the configuration shape the stub hands out: a version and one placement,
     * "interstitial", with a carousel length.
     */
    static JSONObject configuration(String version, int carouselLength) throws Exception {
        return new JSONObject().put("version", version)
                .put("placements", new JSONArray().put(new JSONObject().put("id", "interstitial").put("carouselLength", carouselLength)));
    }

    @Test
    public void aNewVersionIsStoredAndUsedAndTheSameVersionChangesNothing() throws Exception {
        Activity activity = activity();
        // Kept so that the finally block can restore the catalogue for other tests that share the
        // stub.
        JSONObject original = stub.catalogue.getJSONObject("configuration");
        try {
            stub.catalogue.put("configuration", configuration("7", 3));
            BelbelixInterstitial interstitial = new BelbelixInterstitial(activity, "key", "interstitial");
            interstitial.loadAd();
            await("the first ads", () -> interstitial.isReady());
            // The first request asks for a single slot; the configured length only applies to
            // later requests.
            assertEquals(1, stub.requests.get(0).getJSONObject("placement").getInt("slots"));

            // The next request asks for the configured carousel length
            BaseController.placementPool.get("interstitial").clear();
            // The placement's pool was emptied just above, so this loadAd goes to the server
            // again, as the request count shows.
            interstitial.loadAd();
            await("the second request", () -> stub.requests.size() == 2);
            assertEquals(3, stub.requests.get(1).getJSONObject("placement").getInt("slots"));
            assertEquals("7", stub.requests.get(1).getJSONObject("meta").getString("configVersion"));

            // A new start reads it back from the preferences
            Belbelix._instance = null;
            DynamicConfiguration.mCachedValues.clear();
            Belbelix.getInstance(activity);
            assertEquals("7", DynamicConfiguration.getVersion());
            assertEquals(3, (int) DynamicConfiguration.getIntFallbackToDefault("interstitial", DynamicConfiguration.Settings.carouselLength));

            // Version 7 again, with length 5: update returns false and the stored 3 stays.
            assertFalse(DynamicConfiguration.update(configuration("7", 5)));
            assertEquals(3, (int) DynamicConfiguration.getIntFallbackToDefault("interstitial", DynamicConfiguration.Settings.carouselLength));

            // A setting not stored takes the caller's fallback over its default
            assertFalse(DynamicConfiguration.getBoolean("interstitial", DynamicConfiguration.Settings.autoplay, false));
        } finally {
            stub.catalogue.put("configuration", original);
        }
    }
}
