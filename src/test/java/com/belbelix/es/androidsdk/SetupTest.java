/*
 * Loads one custom ad after setting user data and sandbox mode, then checks the request the stub
 * received: key, device, app, meta, placement and user fields. It also checks that the loaded ad
 * is kept in the placement pool and that the UUID sent survives a reset of the SDK singleton.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class SetupTest extends StandInTest {

    @Test
    @SuppressWarnings("deprecation")
    public void adRequestCarriesTheSetupAndItsAdIsPooled() throws Exception {
        Activity activity = activity();
        // Set before loading so they appear under user in the request; startFresh resets both to
        // null for the next test.
        BelbelixUser.setYearOfBirth(1990);
        BelbelixUser.setGender("F");
        // The fourth argument comes back as meta.mediationAdapter.
        BelbelixCustom custom = new BelbelixCustom(activity, "key-1", "custom", "adapter-x");
        custom.setSandbox(true);
        List<CustomModel> loaded = loadAds(custom, 1);

        JSONObject request = stub.requests.get(0);
        assertEquals("key-1", request.getString("authorization"));
        JSONObject device = request.getJSONObject("device");
        assertEquals(Build.MANUFACTURER, device.getString("make"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("Android", device.getString("os"));
        // Width, height and orientation are compared with the test device's own values, not with
        // fixed numbers.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, device.getInt("width"));
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, device.getInt("height"));
        assertEquals("PORTRAIT", device.getString("orientation"));
        assertEquals("en", device.getString("language"));
        assertEquals(activity.getPackageName(), request.getJSONObject("app").getString("bundle"));
        JSONObject meta = request.getJSONObject("meta");
        assertEquals("3.7.0", meta.getString("sdkVersion"));
        assertEquals("2.9.0", meta.getString("apiVersion"));
        assertTrue(meta.getBoolean("sandbox"));
        assertEquals("adapter-x", meta.getString("mediationAdapter"));
        assertEquals("", meta.getString("configVersion"));
        JSONObject placement = request.getJSONObject("placement");
        assertEquals("custom", placement.getString("name"));
        // slots equals the count of 1 passed to loadAds.
        assertEquals(1, placement.getInt("slots"));
        assertTrue(placement.getBoolean("dynamicLayout"));
        JSONObject user = request.getJSONObject("user");
        assertEquals(1990, user.getInt("yob"));
        assertEquals("F", user.getString("gender"));

        assertEquals("Paper Planes", loaded.get(0).getTitle());
        // The ad just delivered is also kept in the pool for the placement.
        assertEquals(1, BaseController.placementPool.get("custom").size());

        // A second start of the app reads the stored UUID back
        Belbelix._instance = null;
        DeviceInfo.uuid = null;
        // With both caches cleared, the UUID read here has to come from storage, and it equals the
        // one sent in the request.
        assertEquals(user.getString("uuid"), Belbelix.getInstance(activity).getDeviceInfo().getUUID());
    }
}
