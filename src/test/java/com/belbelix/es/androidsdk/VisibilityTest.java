/*
 * Checks ImpressionModel.conditionsMet against VisibilityConditions. An ad view counts only when
 * at least the given percentage of it is on screen and has stayed so for the given milliseconds.
 * Time is measured on the main looper's clock, which idleFor advances.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class VisibilityTest extends StandInTest {

    @Test
    public void anImpressionNeedsTheShareOnScreenForTheWholeMinimumTime() throws Exception {
        Activity activity = activity();
        // A 100px high view in a 50px high frame: half of it shows
        FrameLayout frame = new FrameLayout(activity);
        View ad = new View(activity);
        frame.addView(ad, new FrameLayout.LayoutParams(100, 100));
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(frame, new FrameLayout.LayoutParams(100, 50));
        // Below the frame's edge: none of it shows
        View hidden = new View(activity);
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(100, 100);
        below.topMargin = 60;
        frame.addView(hidden, below);
        show(activity, screen);
        BaseModel model = new BaseModel(new JSONObject().put("id", "v").put("headline", "V")
                .put("image", new JSONObject().put("url", "http://127.0.0.1/none.png")), "r");

        // half needs 50 % for 1000 ms; most needs 60 % at once, which is more than the 50 % the
        // frame lets show.
        ImpressionModel half = new ImpressionModel(null, model, ad, new VisibilityConditions(50, 1000));
        ImpressionModel most = new ImpressionModel(null, model, ad, new VisibilityConditions(60, 0));
        assertFalse(most.conditionsMet());
        assertFalse(new ImpressionModel(null, model, hidden, new VisibilityConditions(50, 0)).conditionsMet());
        // Timing runs from the first call that finds the view visible enough: 999 ms later it is
        // still short, and at 1000 ms it is met.
        assertFalse(half.conditionsMet());
        idleFor(999);
        assertFalse(half.conditionsMet());
        idleFor(1);
        assertTrue(half.conditionsMet());

        // Out of sight once: the time starts again
        ad.setVisibility(View.INVISIBLE);
        assertFalse(half.conditionsMet());
        ad.setVisibility(View.VISIBLE);
        assertFalse(half.conditionsMet());
        idleFor(1000);
        assertTrue(half.conditionsMet());
    }

    /**
     * Advances the main looper's clock by the given time and runs what came due, with no real
     * waiting.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
