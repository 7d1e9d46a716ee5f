/*
 * Drives ExampleActivity through Robolectric step by step. It points the ad and log server urls at
 * the stub through system properties, builds the activity and lets queued work run. It then dumps
 * the visible view tree, opens the interstitial and taps its redirect view, and prints what the
 * stub received. Time passes only through runFor, which advances the main looper's clock and gives
 * background threads real time between steps.
 */
package com.belbelix.es.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.es.stubs.AdServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Runs the example app under Robolectric, its host, against the ad-server stand-in, and prints
 * what each screen shows and what the stand-in recorded. Not a test: run it with the README's
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServerStub stub = new AdServerStub(0, new File("stubs/catalogue.json"));
        // Set before buildActivity, so the urls are in place before onCreate makes its ad objects.
        System.setProperty("belbelix.adServerUrl", stub.address + "/requests");
        System.setProperty("belbelix.logServerUrl", stub.address + "/logs");

        // setup() runs the activity's lifecycle through resume, so onCreate has run and the first
        // loads have started.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Ads load in the background, rows ask for ads as they are laid out, and impressions need
        // the views on screen for a while
        runFor(3000);
        print("Main screen: custom ad, ListView and RecyclerView with instream ads", activity.getWindow().getDecorView());

        // performClick runs the button's listener, which only loads the ad; the interstitial
        // appears during the next runFor.
        activity.showInterstitial.performClick();
        runFor(3000);
        View interstitial = activity.getFragmentManager().findFragmentByTag("BELBELIX_INTERSTITIAL_FRAGMENT").getView();
        print("Interstitial", interstitial);

        // Found by tag, the way DynamicView tags each view it builds with its layout id.
        interstitial.findViewWithTag("avo_redirect").performClick();
        runFor(1000);
        // The click's redirect shows up as the next started activity, and its "URL" extra is the
        // one RedirectActivity reads.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("\nThe interstitial's click started " + started.getComponent().getShortClassName() + " for " + started.getStringExtra("URL"));

        System.out.println("\nThe stand-in recorded " + stub.requests.size() + " ad requests:");
        for (JSONObject request : stub.requests) {
            // getJSONObject and getString throw when a field is missing, which ends the run with
            // that exception.
            System.out.println("  placement " + request.getJSONObject("placement") + ", key " + request.getString("authorization")
                    + ", sdk " + request.getJSONObject("meta").getString("sdkVersion") + ", device " + request.getJSONObject("device").getString("model"));
        }
        System.out.println("hits (trackers and files):");
        for (String hit : stub.hits) {
            System.out.println("  " + hit);
        }
        System.out.println("log batches: " + stub.logBatches.size());
        stub.stop();
    }

    static void runFor(long millis) throws InterruptedException {
        // Works in 100 ms steps: 3000 ms is 30 steps, each idling the main looper for 100 ms of
        // clock time and sleeping 30 ms of real time for background threads, about 0.9 s of real
        // waiting in all.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    static void print(String screen, View root) {
        System.out.println("\n== " + screen + " ==");
        print(root, "  ");
    }

    static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": image " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indentation grows only under views whose class is in the SDK's package, so the
                // app's own containers stay flat and the ad views stand out.
                print(((ViewGroup) view).getChildAt(i), indent + (view.getClass().getName().startsWith("com.belbelix") ? "  " : ""));
            }
        }
    }
}
