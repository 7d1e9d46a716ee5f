/*
 * Checks Utils.redirectUser: it hits the click trackers, reports onAdClicked, and opens the URL in
 * RedirectActivity when the app's manifest has it, or else in a fragment on the calling activity.
 * RedirectActivity is then built directly from the captured intent to check what it loads and how
 * it finishes.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RedirectTest extends StandInTest {

    /**
     * One entry per onAdClicked.
     */
    final List<String> events = new ArrayList<>();
    final BaseListener listener = new BaseListener() {
        @Override
        void onAdClicked() {
            events.add("clicked");
        }
    };

    /**
     * Each call uses its own tracker path, so awaitHit waits for this call's hit and not an
     * earlier one; runFor lets the started activity or fragment settle.
     */
    void redirect(Activity activity, String url, String tracker) throws Exception {
        List<String> trackers = new ArrayList<>(Collections.singletonList(stub.address + "/track/" + tracker));
        assertTrue(Utils.redirectUser(activity, url, trackers, listener));
        awaitHit("/track/" + tracker);
        runFor(100);
    }

    @Test
    public void redirectsThroughTheActivityOrElseAFragment() throws Exception {
        Activity activity = activity();
        String landing = stub.address + "/landing/page";
        redirect(activity, landing, "click-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent to inspect its content.
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, started).setup().get();
        RedirectWebView content = (RedirectWebView) ((ViewGroup) redirect.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = content.mWebView;
        assertEquals(landing, shadowOf(web).getLastLoadedUrl());
        assertFalse(redirect.isFinishing());
        // The back key on the web view finishes the activity.
        content.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(redirect.isFinishing());

        // A store link goes to the app that takes it
        String store = "market://details?id=com.example";
        // Registers a store app for this market URL so the lookup resolves; RedirectActivity then
        // passes the URL on in a new intent and finishes.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);
        // Built directly with the URL extra instead of through redirectUser, so this step adds no
        // click.
        redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(activity, RedirectActivity.class).putExtra("URL", store)).setup().get();
        assertEquals(store, shadowOf(redirect).getNextStartedActivity().getDataString());
        assertTrue(redirect.isFinishing());

        // Left out of the app's manifest: a support FragmentActivity gets the compat fragment, any
        // other Activity the platform one
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, RedirectActivity.class));
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        redirect(fragmentActivity, landing, "click-2");
        assertTrue(fragmentActivity.getSupportFragmentManager().findFragmentByTag("BELBELIX_REDIRECT_FRAGMENT") instanceof RedirectFragmentCompat);
        redirect(activity, landing, "click-3");
        assertTrue(activity.getFragmentManager().findFragmentByTag("BELBELIX_REDIRECT_FRAGMENT") instanceof RedirectFragment);
        // The only earlier start was already taken at the first check, so null shows that the
        // fragment path started no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Three clicks, one per redirect call; the store case did not go through redirectUser.
        assertEquals(3, events.size());
    }
}
