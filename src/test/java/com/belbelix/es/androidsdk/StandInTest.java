/*
 * Base class for the SDK tests: it starts the AdServerStub once, points the SDK's server URLs at
 * it through system properties, and before every test clears the stub's records and the SDK's
 * static caches. Its helpers move Robolectric's main looper and real time forward together,
 * because the SDK's results reach the test both through the main looper and from outside it. await
 * polls a condition that way with a ten-second limit, and the other waits are built on it.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.stubs.AdServerStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the SDK against one ad-server stand-in per test JVM, and starts each test with the SDK's
 * process-wide state as a new app process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * Static, so one stub serves every test in the JVM; only its records are cleared between
     * tests.
     */
    static AdServerStub stub;

    @Before
    public void startFresh() throws Exception {
        // The system properties are set only here, once, and later tests reuse the same address.
        if (stub == null) {
            stub = new AdServerStub(0, new File("stubs/catalogue.json"));
            System.setProperty("belbelix.adServerUrl", stub.address + "/requests");
            System.setProperty("belbelix.logServerUrl", stub.address + "/logs");
        }
        stub.requests.clear();
        stub.hits.clear();
        stub.logBatches.clear();
        // Resets the SDK singleton, pool, configuration cache, layout cache, logger and user data,
        // so no test sees state left by an earlier one.
        Belbelix._instance = null;
        BaseController.placementPool.clear();
        DynamicConfiguration.mCachedValues.clear();
        // The layout cache is reached through reflection and read with a null receiver, as a
        // static field.
        Field layouts = DynamicLayoutManager.class.getDeclaredField("mCacheDynamicLayout");
        layouts.setAccessible(true);
        ((Map<?, ?>) layouts.get(null)).clear();
        BelbelixLogger.disable();
        BelbelixUser.setYearOfBirth(null);
        BelbelixUser.setGender(null);
    }

    /**
     * A new activity, created and resumed, on each call.
     */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Puts the view on the activity's screen and lays it out.
     */
    static <V extends View> V show(Activity activity, V view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        runFor(100);
        return view;
    }

    /**
     * Lets background work, the main looper and the clock move on for a while.
     */
    static void runFor(long millis) {
        // Moves in steps of 100 ms, rounded up: 200 gives two steps, 150 also two, 0 none; each
        // step advances the looper's clock 100 ms and sleeps 20 ms of real time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 10 s of real time. The condition is checked before any idling, so one
        // already true returns at once; fail throws, which ends the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep();
        }
    }

    static void awaitHit(final String pathPrefix) throws Exception {
        await(pathPrefix, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts only hits since the last startFresh, so an earlier test's hit can't
                // satisfy the wait.
                return stub.hitCount(pathPrefix) > 0;
            }
        });
    }

    /**
     * Loads ads as an app does and waits for onAdLoaded.
     */
    static List<CustomModel> loadAds(BelbelixCustom custom, int count) throws Exception {
        // Replaces any listener set before, and returns after the first delivery that brings at
        // least one ad.
        final List<CustomModel> loaded = new ArrayList<>();
        custom.setListener(new BelbelixCustomListener() {
            @Override
            public void onAdLoaded(List<CustomModel> customModels) {
                loaded.addAll(customModels);
            }
        });
        custom.loadAds(count);
        await("the ads", () -> !loaded.isEmpty());
        return loaded;
    }

    /**
     * Waits until the ad's impression was tracked and its controller takes clicks on it.
     */
    static void awaitImpression(BaseController<?> controller, String ad) throws Exception {
        awaitHit("/track/impression?ad=" + ad);
        // The tracked list is read again on each poll; an id matches when it ends with an
        // underscore and the ad name, so row-1 matches an id ending in _row-1.
        final List<BaseModel> tracked = controller.impressionManager.trackedModels;
        await("the impression of " + ad, () -> {
            for (int i = 0; i < tracked.size(); i++) {
                if (tracked.get(i).getId().endsWith("_" + ad)) {
                    return true;
                }
            }
            return false;
        });
    }

    static boolean hasImage(ImageView view) {
        // False for no drawable, for a drawable of another kind, or for a BitmapDrawable without a
        // bitmap.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    static void sleep() {
        try {
            // 20 ms of real time per step; an interrupt is rethrown unchecked, so runFor and await
            // need no checked exception for it.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
