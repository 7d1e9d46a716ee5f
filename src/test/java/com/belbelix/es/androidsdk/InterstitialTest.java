/*
 * Runs BelbelixInterstitial against the stub through loading, showing in carousel and plain mode,
 * closing, an unknown placement, and an activity rebuilt while an ad is shown. Closing is tried by
 * the redirect button, the back key and the close button. Every listener callback is appended to
 * the shared events list, so a test can assert the exact order of loaded, displayed, clicked and
 * dismissed. A shown ad is found as the fragment tagged BELBELIX_INTERSTITIAL_FRAGMENT, and its
 * absence means the ad was closed.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InterstitialTest extends StandInTest {

    /**
     * Filled by the listener from interstitial(); each test runs on a new instance, so it starts
     * empty.
     */
    final List<String> events = new ArrayList<>();

    BelbelixInterstitial interstitial(Activity activity, String placement) {
        BelbelixInterstitial interstitial = new BelbelixInterstitial(activity, "key", placement);
        interstitial.setListener(new BelbelixInterstitialListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdDisplayed() {
                events.add("displayed");
            }

            @Override
            public void onAdDismissed() {
                events.add("dismissed");
            }

            @Override
            public void onAdError(AdError adError) {
                events.add("error " + adError);
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        });
        return interstitial;
    }

    /**
     * Runs the looper for 200 ms first so a pending fragment add or remove is done; returns null
     * when no interstitial fragment is attached.
     */
    static Fragment shown(Activity activity) {
        runFor(200);
        return activity.getFragmentManager().findFragmentByTag("BELBELIX_INTERSTITIAL_FRAGMENT");
    }

    @Test
    public void showsTheAdInCarouselAndPlainModeAndClosesOnItsButtons() throws Exception {
        Activity activity = activity();
        BelbelixInterstitial interstitial = interstitial(activity, "interstitial");
        // The catalogue's configuration is applied before loading, and the first request then asks
        // the stub for 2 slots.
        DynamicConfiguration.update(stub.catalogue.getJSONObject("configuration"));
        assertFalse(interstitial.isReady());
        interstitial.loadAd();
        await("the ads", () -> interstitial.isReady());
        assertEquals(2, stub.requests.get(0).getJSONObject("placement").getInt("slots"));

        assertTrue(interstitial.showAd());
        // The carousel's first child is a RecyclerView of pages; each page's tag is its view
        // holder, whose ids map also locates the sponsor view.
        ViewGroup carousel = (ViewGroup) shown(activity).getView();
        RecyclerView pages = (RecyclerView) carousel.getChildAt(0);
        View page = pages.getChildAt(0);
        BelbelixInterstitial.InterstitialViewHolder holder = (BelbelixInterstitial.InterstitialViewHolder) page.getTag();
        assertEquals("Sunny Shoes", holder.title.getText().toString());
        assertEquals("Walk on light", holder.description.getText().toString());
        assertEquals("Shop now", holder.ctaBtn.getText().toString());
        assertEquals("Sponsored by Sunny", ((TextView) page.findViewById(holder.ids.get("avo_sponsor"))).getText().toString());
        await("the images", () -> hasImage(holder.imageView) && hasImage(holder.icon));
        // Both counts match the 2 slots requested above.
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) ((ViewGroup) page.findViewWithTag("avo_carousel")).getChildAt(0)).getChildCount());

        // Visible long enough: the impression, then the redirect button clicks through and closes
        awaitImpression(interstitial, "int-1");
        holder.redirectBtn.performClick();
        awaitHit("/track/click?ad=int-1");
        assertNull(shown(activity));
        // A click both tracks and dismisses, so one show produces all four events in this order.
        assertEquals(Arrays.asList("loaded", "displayed", "clicked", "dismissed"), events);

        // No loadAd runs between the three showAd calls from here on, yet each returns true with
        // the ads loaded above.
        interstitial.setCarouselMode(false);
        assertTrue(interstitial.showAd());
        carousel = (ViewGroup) shown(activity).getView();
        View plain = ((ViewGroup) carousel.getChildAt(0)).getChildAt(0);
        // In plain mode the first child is a CarouselPlain, the page's carousel container is GONE,
        // and the ad shown differs from the first show's.
        assertTrue(carousel.getChildAt(0) instanceof CarouselPlain);
        assertEquals("River Tea", ((BelbelixInterstitial.InterstitialViewHolder) plain.getTag()).title.getText().toString());
        assertEquals(View.GONE, plain.findViewWithTag("avo_carousel_container").getVisibility());
        // The back key sent to the fragment's view closes the ad just as the buttons do.
        carousel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shown(activity));

        assertTrue(interstitial.showAd());
        ((BelbelixInterstitial.InterstitialViewHolder) ((ViewGroup) ((ViewGroup) shown(activity).getView()).getChildAt(0)).getChildAt(0).getTag())
                .closeBtn.performClick();
        assertNull(shown(activity));
        // The last close also reports onAdDismissed.
        assertEquals("dismissed", events.get(events.size() - 1));
    }

    /**
     * An unknown placement makes the load end in onAdError, reported as GENERIC, and leaves
     * nothing to show, so showAd returns false.
     */
    @Test
    public void anUnknownPlacementEndsInOnAdErrorAndALaterLoadAsksAgain() throws Exception {
        BelbelixInterstitial interstitial = interstitial(activity(), "nowhere");
        interstitial.loadAd();
        await("the error", () -> events.contains("error GENERIC"));
        assertFalse(interstitial.isReady());
        assertFalse(interstitial.showAd());
        assertNotNull(stub.requests.get(0));

        // The failed request does not stop the next one
        interstitial.loadAd();
        // Two errors and two recorded requests show that the second loadAd reached the stub again
        // instead of reusing the failed result.
        await("the second error", () -> Collections.frequency(events, "error GENERIC") == 2);
        assertEquals(2, stub.requests.size());
    }

    /**
     * recreate destroys the activity and builds a new one, and the new activity has no
     * interstitial fragment.
     */
    @Test
    public void aShownAdGoesWhenTheActivityIsRebuilt() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        BelbelixInterstitial interstitial = interstitial(screen.get(), "interstitial");
        interstitial.loadAd();
        await("the ads", () -> interstitial.isReady());
        assertTrue(interstitial.showAd());
        assertNotNull(shown(screen.get()));

        screen.recreate();
        assertNull(shown(screen.get()));
    }
}
