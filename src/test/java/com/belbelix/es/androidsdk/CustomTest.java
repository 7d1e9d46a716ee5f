/*
 * Exercises BelbelixCustom against the stub. A listener records the loaded models and the
 * impression and click callbacks, and two ads load in order. A click before the impression is
 * ignored, while a click after it hits the click tracker, starts RedirectActivity with the landing
 * URL and reports clicked. After clear, a click fires nothing. A second test builds a BaseModel
 * from JSON and checks that a tracker with an empty URL is dropped without losing the other
 * trackers.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belbelix.es.androidsdk.ui.AdChoicesView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomTest extends StandInTest {

    /**
     * Callback names in the order they arrive; the test compares the whole list.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Filled by onAdLoaded; await polls its size.
     */
    final List<CustomModel> loaded = new ArrayList<>();

    BelbelixCustom custom(Activity activity) {
        BelbelixCustom custom = new BelbelixCustom(activity, "key", "custom");
        custom.setListener(new BelbelixCustomListener() {
            @Override
            public void onAdLoaded(List<CustomModel> customModels) {
                loaded.addAll(customModels);
            }

            @Override
            public void onAdImpression() {
                events.add("impression");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        });
        return custom;
    }

    @Test
    public void loadsModelsAndAClickGoesThroughOnlyAfterTheImpression() throws Exception {
        Activity activity = activity();
        BelbelixCustom custom = custom(activity);
        custom.loadAds(2);
        await("two ads", () -> loaded.size() == 2);
        assertEquals("Paper Planes", loaded.get(0).getTitle());
        assertEquals("Blue Bikes", loaded.get(1).getTitle());

        CustomModel model = loaded.get(0);
        LinearLayout container = new LinearLayout(activity);
        AdChoicesView adChoices = new AdChoicesView(activity);
        ImageView image = new ImageView(activity);
        ImageView icon = new ImageView(activity);
        container.addView(adChoices);
        container.addView(image);
        container.addView(icon);
        show(activity, container);
        custom.loadImage(model, image);
        custom.loadIcon(model, icon);
        custom.bindView(model, container, adChoices);

        // The view is bound but no impression has been counted yet, so this click records nothing.
        custom.handleClick(model);
        assertEquals(0, events.size());

        awaitImpression(custom, "custom-1");
        // Both loadImage and loadIcon must have put a drawable in place before the second click.
        await("the images", () -> hasImage(image) && hasImage(icon));
        assertEquals(48, icon.getDrawable().getIntrinsicWidth());

        custom.handleClick(model);
        awaitHit("/track/click?ad=custom-1");
        // The click opens RedirectActivity, which carries the landing URL as its "URL" extra,
        // rather than opening the landing page itself.
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), redirect.getComponent().getClassName());
        assertEquals(stub.address + "/landing/custom-1", redirect.getStringExtra("URL"));
        assertEquals(Arrays.asList("impression", "clicked"), events);

        custom.clear();
        custom.handleClick(model);
        // Still two events: after clear, a click is neither tracked nor reported.
        assertEquals(2, events.size());
    }

    @Test
    public void aTrackerWithoutAUrlIsSkippedAlone() throws Exception {
        // Only the first of the three trackers lacks a URL.
        BaseModel model = new BaseModel(new JSONObject().put("id", 1).put("headline", "A").put("trackers", new JSONArray()
                .put(new JSONObject().put("type", "videoStart").put("url", ""))
                .put(new JSONObject().put("type", "impression").put("url", "http://127.0.0.1/i"))
                .put(new JSONObject().put("type", "click").put("url", "http://127.0.0.1/c"))), "r");
        // The impression and click URLs still come through by type, even though an earlier tracker
        // was skipped.
        assertEquals(Arrays.asList("http://127.0.0.1/i"), model.getImpressionUrls());
        assertEquals(Arrays.asList("http://127.0.0.1/c"), model.getClickUrls());
    }
}
