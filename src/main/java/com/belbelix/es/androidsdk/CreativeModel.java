/*
 * optString with a null fallback keeps a missing "url" null instead of empty, and isValid rejects
 * both null and empty, so only a non-empty url makes the creative usable.
 */
package com.belbelix.es.androidsdk;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An ad's image or icon, built from its "image" or "iconImage" object. Without that object the
 * url stays null and the creative is not valid.
 */
public class CreativeModel {

    private String url;

    CreativeModel(JSONObject creativeJSON) {
        if (creativeJSON != null) {
            url = creativeJSON.optString("url", null);
        }
    }

    public String getUrl() {
        return url;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }
}
