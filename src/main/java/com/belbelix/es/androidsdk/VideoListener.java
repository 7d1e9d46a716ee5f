/*
 * Callbacks through which video ad playback events are reported; every method receives the
 * affected VideoModel, and a few also get an error code pair, a progress value or a companion-ad
 * view.
 */
package com.belbelix.es.androidsdk;

interface VideoListener {

  void onAdError(VideoModel videoModel, int what, int extra);

  void onAdUnmuted(VideoModel videoModel);

  void onAdMuted(VideoModel videoModel);

  void onAdFullscreen(VideoModel videoModel);

  void onAdVideoImpression(VideoModel videoModel);

  void onAdClickThru(VideoModel videoModel);

  void onAdVideoProgress(VideoModel videoModel, int progress);

  void onAdPaused(VideoModel videoModel);

  void onAdVideoShowCompanionAd(VideoModel videoModel, VideoView videoView);

  void onAdResume(VideoModel videoModel);
}
