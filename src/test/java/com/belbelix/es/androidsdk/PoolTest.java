/*
 * Checks the placement pool behind BelbelixCustom: when loadAd is served from pooled ads without a
 * request, how the bufferMin setting changes that, and how bufferTimeout removes pooled ads.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PoolTest extends StandInTest {

    /**
     * Applies a configuration with one placement, custom, carrying one setting; each call below
     * passes a version not used before.
     */
    static void configure(String version, String setting, int value) throws Exception {
        DynamicConfiguration.update(new JSONObject().put("version", version)
                .put("placements", new JSONArray().put(new JSONObject().put("id", "custom").put(setting, value))));
    }

    @Test
    public void moreThanBufferMinPooledAdsSkipTheNetworkAndExpiredAdsLeave() throws Exception {
        Activity activity = activity();
        final List<Integer> loads = new ArrayList<>();
        BelbelixCustom custom = new BelbelixCustom(activity, "key", "custom");
        custom.setListener(new BelbelixCustomListener() {
            @Override
            public void onAdLoaded(List<CustomModel> customModels) {
                loads.add(customModels.size());
            }
        });
        custom.loadAd();
        await("the ad", () -> loads.size() == 1);

        // bufferMin 0: one pooled ad is enough
        custom.loadAd();
        // onAdLoaded has already run when loadAd returns, without any await, and the request count
        // is still 1.
        assertEquals(2, loads.size());
        assertEquals(1, stub.requests.size());

        // bufferMin 1: the pool needs more than one
        configure("buffer-1", "bufferMin", 1);
        custom.loadAd();
        await("the second request", () -> loads.size() == 3);
        // The pool held one ad, which is not more than bufferMin 1, so a second request went out;
        // after it the pool holds 2.
        assertEquals(2, stub.requests.size());
        assertEquals(2, custom.getPoolAds().size());

        // With a timeout of 1, a 10 ms pause is enough to empty both the placement's pool view and
        // the shared placementPool.
        configure("expiry-1", "bufferTimeout", 1);
        Thread.sleep(10);
        assertTrue(custom.getPoolAds().isEmpty());
        assertTrue(BaseController.placementPool.get("custom").isEmpty());
    }
}
