/*
 * Checks how BelbelixInstream and its controller mix ads into an adapter of 20 rows. Slots follow
 * a start position and a row frequency, and the count grows by one for each placed ad. List
 * positions map back to the app's rows, and ad slots report id -1 and the ad view type. The tests
 * also cover changing the frequency, a frequency of 0 meaning a single ad (whether set by the app
 * or by the dynamic configuration), and a first ad placed after more rows than the frequency.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InstreamPositionsTest extends StandInTest {

    /**
     * A minimal model with only an id, a headline and an image URL, enough to fill an ad slot.
     */
    static BaseModel ad(int n) throws Exception {
        return new BaseModel(new JSONObject().put("id", n).put("headline", "Ad " + n)
                .put("image", new JSONObject().put("url", stub.address + "/files/image.png")), "r");
    }

    /**
     * Lists the positions below upTo that the controller treats as ad slots.
     */
    static List<Integer> adSlots(BelbelixInstreamController controller, int upTo) {
        List<Integer> slots = new ArrayList<>();
        for (int position = 0; position < upTo; position++) {
            if (controller.isValidAdSlot(position)) {
                slots.add(position);
            }
        }
        return slots;
    }

    /**
     * Each instream wraps twenty rows, named "Row 0" to "Row 19".
     */
    static BelbelixInstream instream(Activity activity, String placementName) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            rows.add("Row " + i);
        }
        return new BelbelixInstream(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows), activity, "key", placementName);
    }

    @Test
    public void adsTakeTheirSlotsAndTheAppsRowsKeepTheirOwnPositions() throws Exception {
        Activity activity = activity();
        BelbelixInstream ads = instream(activity, "positions");
        BelbelixInstreamController controller = ads.instreamController;
        // Start 1 with an ad after every 4 rows: the ad at 1 follows row 0, rows 1 to 4 sit at
        // positions 2 to 5, the next ad is at 6, rows 5 to 8 sit at 7 to 10, and the next ad is at
        // 11.
        ads.setFrequency(4, 1);
        for (int n = 0; n < 3; n++) {
            // The ads go straight into the pool, so only three slots can be filled.
            controller.nativeAdPool.add(ad(n));
        }

        assertEquals(java.util.Arrays.asList(1, 6, 11), adSlots(controller, 14));
        // Three ads placed, none left for 16
        assertEquals(23, controller.getCount());
        assertEquals(0, controller.normalizePos(0));
        // Position 2 has one ad before it, so it is row 1. Position 8 has ads at 1 and 6 before
        // it, so it is row 6, which getItem confirms.
        assertEquals(1, controller.normalizePos(2));
        assertEquals(6, controller.normalizePos(8));
        assertEquals("Row 6", ads.getItem(8));
        // An ad slot has no adapter id and reports -1.
        assertEquals(-1, controller.getItemId(6));
        assertEquals(ads.getAdItemViewType(), controller.getItemViewType(11));

        // A negative value keeps the one before; new positions drop the placed ads, and a frequency
        // of 0 leaves a single ad at the start
        ads.setFrequency(4, -1);
        // adsStart is still the 1 set earlier.
        assertEquals(1, controller.adsStart);
        controller.nativeAdPool.add(ad(3));
        ads.setFrequency(0, 2);
        assertEquals(java.util.Arrays.asList(2), adSlots(controller, 14));
        // 20 rows plus the single ad at 2 gives 21.
        assertEquals(21, controller.getCount());
    }

    @Test
    public void aSingleAdAndAFirstAdPastTheGapTakeOnlyTheirPositions() throws Exception {
        Activity activity = activity();
        // Frequency 0: the one ad is asked of the ad server and stands at its position
        final BelbelixInstream single = instream(activity, "instream");
        // Start 3 with frequency 0 gives one ad, which is asked of the server as a single slot.
        single.setFrequency(0, 3);
        await("the single ad", () -> single.instreamController.isValidAdSlot(3));
        assertEquals(1, stub.requests.get(0).getJSONObject("placement").getInt("slots"));
        assertEquals(java.util.Arrays.asList(3), adSlots(single.instreamController, 21));
        assertEquals(21, single.getCount());

        // An ad after every 3 rows, the first at 6: none before it
        BelbelixInstream ads = instream(activity, "positions");
        // Each gap is 3 rows plus the ad: 6, 10, 14, 18, 22. After the ad at 22, only rows 18 and
        // 19 remain, at 23 and 24, so a sixth ad has no slot and the count is 20 + 5 = 25.
        ads.setFrequency(3, 6);
        for (int n = 0; n < 6; n++) {
            ads.instreamController.nativeAdPool.add(ad(n));
        }
        assertEquals(java.util.Arrays.asList(6, 10, 14, 18, 22), adSlots(ads.instreamController, 26));
        assertEquals(25, ads.getCount());

        // A configured frequency of 0 is a single ad too
        DynamicConfiguration.update(new JSONObject().put("version", "single")
                .put("placements", new JSONArray().put(new JSONObject().put("id", "positions").put("positionStart", 2).put("positionFreq", 0))));
        // The configuration update above, version "single" with positionStart 2 and positionFreq
        // 0, is in force when this instream is built.
        BelbelixInstream configured = instream(activity, "positions");
        configured.instreamController.nativeAdPool.add(ad(9));
        assertEquals(java.util.Arrays.asList(2), adSlots(configured.instreamController, 21));
        assertEquals(21, configured.getCount());
    }
}
