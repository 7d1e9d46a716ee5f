package com.belbelix.es.androidsdk;

import java.util.List;

/**
 * Override only the callbacks needed; each default passes on to BaseListener.
 */
public class BelbelixCustomListener extends BaseListener {

    /**
     * The default ignores the list and calls BaseListener's onAdLoaded directly, not the override
     * below.
     */
    public void onAdLoaded(List<CustomModel> customModels) {
        super.onAdLoaded();
    }

    /**
     * Called when ad response is filled with one or more {@link CustomModel}.
     */
    @Override
    void onAdLoaded() {
        super.onAdLoaded();
    }

    /**
     * Called when the ad failed to load
     *
     * @param error A constant of AdError enum corresponding to the particular error.
     */
    @Override
    public void onAdError(AdError error) {
        super.onAdError(error);
    }

    /**
     * Called when the ad is clicked
     */
    @Override
    public void onAdClicked() {
        super.onAdClicked();
    }

    /**
     * Called when the ad impression is registered
     */
    @Override
    public void onAdImpression() {
        super.onAdImpression();
    }

}
