package com.belbelix.es.androidsdk;

/**
 * BelbelixInterstitialListener is used to communicate and trigger events
 * with key ad events, such as ad is loaded, displayed, clicked & dismissed.
 *
 */

public class BelbelixInterstitialListener extends BaseListener {

  /**
   * Called when an ad is clicked by the user.
   */
  @Override
  public void onAdClicked() {
    // Every method here only delegates to BaseListener. Apps subclass this listener and override
    // the events they need.
    super.onAdClicked();
  }

  /**
   * Called when user has closed BelbelixInterstitial.
   */
  @Override
  public void onAdDismissed() {
    super.onAdDismissed();
  }

  /**
   * Called when the ad has been shown in its view.
   */
  @Override
  public void onAdDisplayed() {
    super.onAdDisplayed();
  }

  /**
   * Invoked when an underlying exception occurs or
   * no ad could be provided.
   *
   * @param adError AdError specifying what happened
   */
  @Override
  public void onAdError(AdError adError) {
    super.onAdError(adError);
  }

  /**
   * Called when the BelbelixInterstitial has finished loading.
   */
  @Override
  public void onAdLoaded() {
    super.onAdLoaded();
  }


}
