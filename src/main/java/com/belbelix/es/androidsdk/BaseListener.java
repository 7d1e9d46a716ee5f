/*
 * Empty ad lifecycle callbacks, so a subclass overrides only the events it needs.
 */
package com.belbelix.es.androidsdk;

class BaseListener {
     void onAdLoaded() {}
     void onAdError(AdError adError) {}

     void onAdImpression() {}
     void onAdClicked() {}
     void onAdDisplayed() {}
     void onAdDismissed() {}
}
