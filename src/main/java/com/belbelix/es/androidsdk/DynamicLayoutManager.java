/*
 * Keeps layout JSON in a static, in-memory map shared by all callers for the life of the process.
 * Each entry is keyed by placement id and tag id, both upper-cased and joined with "_", so lookups
 * ignore case.
 */
package com.belbelix.es.androidsdk;

import java.util.HashMap;

import org.json.JSONObject;

public class DynamicLayoutManager {

    private static HashMap<String, JSONObject> mCacheDynamicLayout = new HashMap<>();

    public static void addLayoutForPlacement(final String placementId, final String tagId, final JSONObject layout) {
        if (placementId == null || tagId == null) {
            return;
        }

        // A null tag or placement id is rejected above because toUpperCase would throw; a null
        // layout is still stored.
        String keyLayout = placementId.toUpperCase() + "_" + tagId.toUpperCase();
        mCacheDynamicLayout.put(keyLayout, layout);
    }

    public static boolean contains(final String placementId, final String tagId) {
        if (placementId == null || tagId == null) {
            return false;
        }

        String keyLayout = placementId.toUpperCase() + "_" + tagId.toUpperCase();
        // The second check makes a key stored with a null layout count as absent.
        return mCacheDynamicLayout.containsKey(keyLayout) && mCacheDynamicLayout.get(keyLayout) != null;
    }

    public static JSONObject getLayoutForPlacement(final String placementId, final String tagId) {
        if (placementId == null || tagId == null) {
            return null;
        }

        String keyLayout = placementId.toUpperCase() + "_" + tagId.toUpperCase();
        return mCacheDynamicLayout.get(keyLayout);
    }

}
