/*
 * Checks that DeviceInfo reports the OpenRTB connection type as a string for each active network
 * that Robolectric's shadow connectivity manager is made to return. The cases are Wi-Fi, mobile
 * networks by subtype, Ethernet, a disconnected network and no network at all.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void connectionTypesFollowOpenRtb() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo deviceInfo = new DeviceInfo(context);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds the network type, the mobile subtype and the expected code. In OpenRTB, 2
        // is Wi-Fi, 3 is cellular of unknown generation, 4, 5 and 6 are 2G, 3G and 4G, and 0 is
        // unknown, which Ethernet gets here.
        int[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, 2},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 4},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, 5},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 6},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, 3},
                {ConnectivityManager.TYPE_ETHERNET, 0, 0},
        };
        for (int[] c : cases) {
            // Each pass replaces the active network, so the single DeviceInfo built above sees
            // every case.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], c[1], true, NetworkInfo.State.CONNECTED));
            // The message names the row, so a failure shows which type and subtype went wrong.
            assertEquals("type " + c[0] + "/" + c[1], Integer.toString(c[2]), deviceInfo.getOpenRTBConnectionType());
        }
        // A network that is present but disconnected counts as unknown, the same as having no
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("0", deviceInfo.getOpenRTBConnectionType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("0", deviceInfo.getOpenRTBConnectionType());
    }
}
