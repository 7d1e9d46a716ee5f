/*
 * Holds the AdChoices icon and redirection links read from a JSON object; isAvailable reports
 * whether a redirection link is present.
 */
package com.belbelix.es.androidsdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdChoices {

    private String iconUrl;
    private String redirectionUrl;

    AdChoices(JSONObject adChoicesObject) {
        if(adChoicesObject != null) {
            iconUrl = adChoicesObject.optString("iconUrl");
            redirectionUrl = adChoicesObject.optString("redirectionUrl");
        }
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getRedirectionUrl() {
        return redirectionUrl;
    }

    /**
     * A null JSON object leaves the link null, and a missing key gives "" from optString; both
     * count as unavailable.
     */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(redirectionUrl);
    }
}
