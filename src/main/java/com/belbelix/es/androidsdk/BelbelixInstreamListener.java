/*
 * Instream ad event listener whose three callbacks only defer to BaseListener; apps subclass it
 * and override them.
 */
package com.belbelix.es.androidsdk;

public class BelbelixInstreamListener extends BaseListener {
    @Override
    public void onAdClicked() {
        super.onAdClicked();
    }

    @Override
    public void onAdError(AdError adError) {
        super.onAdError(adError);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }
}
