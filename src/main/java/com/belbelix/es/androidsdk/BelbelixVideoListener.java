package com.belbelix.es.androidsdk;

import android.app.Activity;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.vastparser.ErrorCodes;
import com.belbelix.es.vastparser.BelbelixVastValidationException;
import com.belbelix.es.vastparser.VideoEvents;

import java.lang.ref.WeakReference;

/**
 * The Belbelix Video Events Listener acts as the event handler of the video components.
 *
 */
public class BelbelixVideoListener implements VideoListener {

  /**
   * Weak references keep this listener from holding the activity or controller alive. get()
   * returns null once either has been collected.
   */
  WeakReference<Activity> weakActivity;
  WeakReference<BaseController> controller;

  /**
   * Creates an BelbelixVideoListener
   *
   * @param activity the activity that's currently being displayed
   */
  BelbelixVideoListener(Activity activity, BaseController controller) {
    this.weakActivity = new WeakReference<Activity>(activity);
    this.controller = new WeakReference<BaseController>(controller);
  }

  /**
   * Event triggered when user clicks the video creative. Redirects the user to the click through url
   * along with the click trackers.
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdClickThru(VideoModel model) {
    // The activity reference is passed on as is, which may be null if the activity has been
    // collected.
    Utils.redirectUser(weakActivity.get(), model.clickThrough, model.clickTracking, model.getListener());
  }

  /**
   * Event triggered when an error occurred and the controller does not know how to handle it. In
   * this case it:
   *
   * <ol>
   *   <li>Triggers the error tracker</li>
   * </ol>
   *
   * @param model   the video model the VideoView uses
   * @param what   error code
   * @param extra  additional info
   */
  @Override
  public void onAdError(VideoModel model, int what, int extra) {
    // what and extra are ignored. Every player error is reported as VIDEO_PLAYER_CANNOT_PLAY.
    Utils.triggerTracker(ErrorCodes.getURLs(model.error, ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY));
  }

  /**
   * Event triggered when user taps fullscreen. In this case it:
   *
   * <ol>
   *   <li>Asks controller to load the Fullscreen</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdFullscreen(VideoModel model) {
    // Requires the controller to still be reachable through the weak reference.
    controller.get().loadFullscreenVideo(model);
  }

  /**
   * Event triggered when user mutes. In this case it:
   *
   * <ol>
   *   <li>Triggers the mute tracker</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdMuted(VideoModel model) {
    // Mute and unmute look up trackers by literal names, while the other events use VideoEvents
    // names.
    Utils.triggerTracker(model.getTracker("mute"));
  }

  /**
   * Event triggered when user pauses the video. In this case it:
   *
   * <ol>
   *   <li>Triggers the pause tracker</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdPaused(VideoModel model) {
    Utils.triggerTracker(model.getTracker(VideoEvents.pause.name()));
  }

  /**
   * Event triggered when user resumes the video. In this case it:
   *
   * <ol>
   *   <li>Triggers the resume tracker</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdResume(VideoModel model) {
    Utils.triggerTracker(model.getTracker(VideoEvents.resume.name()));
  }

  /**
   * Event triggered when user unmutes. In this case it:
   *
   * <ol>
   *   <li>Triggers the unmute tracker</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdUnmuted(VideoModel model) {
    Utils.triggerTracker(model.getTracker("unmute"));
  }

  /**
   * Event triggered when the video is visible. In this case it:
   *
   * <ol>
   *   <li>Triggers the impression URLs</li>
   *   <li>Triggers the creativeView tracker</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   */
  @Override
  public void onAdVideoImpression(VideoModel model) {
    // Impression URLs are fired before the creativeView tracker.
    Utils.triggerTracker(model.impressions);

    Utils.triggerTracker(model.getTracker(VideoEvents.creativeView.name()));
  }

  /**
   * Event triggered while the video is playing. In this case it:
   *
   * <ol>
   *   <li>Triggers the set progress tracker, if available for the given percentage</li>
   * </ol>
   *
   * @param model the video model the VideoView uses
   * @param percentageProgress the percentage of the video this is triggered at
   */
  @Override
  public void onAdVideoProgress(VideoModel model, int percentageProgress) {
    // Which tracker matches a given percentage is decided by getProgressTracker.
    Utils.triggerTracker(model.getProgressTracker(percentageProgress));
  }

  /**
   * Replaces the video view with a companion ad view and releases the video view.
   */
  @Override
  public void onAdVideoShowCompanionAd(VideoModel model, VideoView videoView) {
    // Nothing is done once the activity has been collected.
    if(weakActivity.get() != null) {
      try {
        CompanionAdView companionAdView = new CompanionAdView(weakActivity.get(), model.getCompanionAds());

        // The video view is released only after the companion view has replaced it. If
        // construction throws, the video view stays in place and is not released.
        Utils.swapView(videoView, companionAdView);
        videoView.release();
      } catch (BelbelixVastValidationException e) {
        // A validation failure is reported to the VAST error trackers with its own code before
        // being logged.
        Utils.triggerTracker(ErrorCodes.getURLs(model.error, e.errorCode));

        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Unsupported CompanionAdView", e, "errorCode", e.errorCode.name());
      } catch (Exception e) {
        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Cannot add CompanionAdView", e);
      }
    }
  }
}
