/*
 * Parcelable state of a video ad built from a parsed VAST response and its BaseModel: playback
 * flags, local file path, tracking URL lists, merged event trackers, companion ads and
 * progress-tracking points, plus mutable mute, position and pause state. The listener is not
 * parcelled; it sits in a static map keyed by its hashCode behind a SoftReference, and only the
 * hash travels in the parcel, so getListener can return null once the reference is cleared. The
 * parcel constructor must read fields in exactly the order writeToParcel writes them, and
 * progressTracker is rebuilt with Utils.getProgressToTrigger instead of being parcelled.
 */
package com.belbelix.es.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.belbelix.es.vastparser.Vast;
import com.belbelix.es.vastparser.model.CompanionAd;
import com.belbelix.es.vastparser.model.MediaFile;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VideoModel implements Parcelable {

  /**
   * Shared by all instances; listeners with equal hashCode overwrite each other's entry.
   */
  static HashMap<Integer, SoftReference<BaseListener>> listeners = new HashMap<>();
  final boolean scalable;
  final boolean autoplay;
  final boolean pausable;
  final boolean muteByDefault;
  final String localPath;
  final String adTitle;
  final String description;
  final long duration;
  final String clickThrough;
  final List<String> impressions;
  final List<String> clickTracking;
  final List<String> error;
  final Map<String, List<String>> trackers;
  final List<CompanionAd> companionAds;
  final String ctaText;
  /**
   * Progress value mapped to the URLs to fire at that point.
   */
  final SparseArray<List<String>> progressTracker;
  /**
   * Keys of progressTracker in ascending order.
   */
  final List<Integer> progressToTrack;
  private boolean isMute;
  private int currentPosition;
  private int listenerHash;
  boolean isPaused = false;

  /**
   * Mirrors writeToParcel field by field; adding or reordering a field in one must be done in the
   * other.
   */
  VideoModel(Parcel in) {
    scalable = in.readInt() == 1;
    autoplay = in.readInt() == 1;
    pausable = in.readInt() == 1;
    muteByDefault = in.readInt() == 1;
    isMute = in.readInt() == 1;
    isPaused = in.readInt() == 1;
    localPath = in.readString();
    currentPosition = in.readInt();
    adTitle = in.readString();
    description = in.readString();
    duration = in.readLong();
    clickThrough = in.readString();
    impressions = new ArrayList<>();
    in.readStringList(impressions);
    clickTracking = new ArrayList<>();
    in.readStringList(clickTracking);
    error = new ArrayList<>();
    in.readStringList(error);
    trackers = in.readHashMap(getClass().getClassLoader());
    ctaText = in.readString();
    companionAds = new ArrayList<>();
    in.readList(companionAds, CompanionAd.class.getClassLoader());
    listenerHash = in.readInt();
    progressToTrack = new ArrayList<Integer>();
    in.readList(progressToTrack, Integer.class.getClassLoader());
    // Rebuilt from the data just read rather than parcelled, and computed only after every other
    // field is set.
    progressTracker = Utils.getProgressToTrigger(this);
  }

  VideoModel(@NonNull Vast vast,
             @NonNull String localPath,
             @NonNull MediaFile mediaFile,
             boolean autoplay,
             boolean pausable,
             boolean muteByDefault,
             BaseListener listener,
             @NonNull BaseModel baseModel) {

    this.localPath = localPath;

    this.scalable = mediaFile.getScalable();
    this.autoplay = autoplay;
    this.pausable = pausable;
    this.muteByDefault = muteByDefault;

    // Playback starts muted exactly when muteByDefault is set, from position 0.
    this.isMute = muteByDefault;
    this.currentPosition = 0;

    this.adTitle = vast.getAdTitle();
    this.description = vast.getDescription();
    this.duration = vast.getDuration();

    this.clickThrough = vast.getClickThrough();
    this.impressions = vast.getImpressions();
    this.clickTracking = vast.getClickTracking();
    // The BaseModel's click URLs are appended to the VAST click-tracking list, and below to each
    // companion ad's list too.
    this.clickTracking.addAll(baseModel.getClickUrls());
    this.error = vast.getError();
    this.trackers = vast.getTrackers();
    this.ctaText = baseModel.getCTAText();
    this.companionAds = vast.getCompanionAds();

    for (CompanionAd ad : this.companionAds) {
      ad.getClickTracking().addAll(baseModel.getClickUrls());
    }

    // Merge the model's trackers into the VAST trackers
    for (Map.Entry<String, List<String>> entry : baseModel.getTrackers().entrySet()) {
      String key = entry.getKey();
      if (this.trackers.containsKey(key)) {
        this.trackers.get(key).addAll(entry.getValue());
      } else {
        this.trackers.put(key, entry.getValue());
      }
    }

    // With no listener, listenerHash stays 0 and nothing is registered.
    if (listener != null) {
      this.listenerHash = listener.hashCode();
      listeners.put(this.listenerHash, new SoftReference<>(listener));
    }
    // progressTracker must be assigned first, because extractProgressToTrack reads it.
    this.progressTracker = Utils.getProgressToTrigger(this);
    this.progressToTrack = extractProgressToTrack();
    isPaused = false;
  }

  /**
   * Collects the tracker keys and sorts them ascending, e.g. keys 75, 25, 50 give [25, 50, 75].
   */
  List<Integer> extractProgressToTrack() {
    List<Integer> progressToTrack = new ArrayList<Integer>();
    for (int i = 0, l = progressTracker.size(); i < l; i++) {
      progressToTrack.add(progressTracker.keyAt(i));
    }
    Collections.sort(progressToTrack);
    return progressToTrack;
  }

  public List<Integer> getProgressToTrack() {
    return progressToTrack;
  }

  /**
   * The argument is a progress key, not a list position; returns null when nothing is tracked at
   * that value.
   */
  public List<String> getProgressTracker(int index) {
    return progressTracker.get(index);
  }

  List<String> getTracker(String key) {
    return this.trackers.get(key);
  }

  public List<CompanionAd> getCompanionAds() {
    return companionAds;
  }

  public BaseListener getListener() {
    // Null when no entry exists for the hash or the soft reference has been cleared.
    SoftReference<BaseListener> value = listeners.get(listenerHash);
    return value != null ? value.get() : null;
  }

  boolean isScalable() {
    return scalable;
  }

  public boolean isAutoplay() {
    return autoplay;
  }

  public boolean isPausable() {
    return pausable;
  }

  public boolean isMuteByDefault() {
    return muteByDefault;
  }

  public boolean isMute() {
    return isMute;
  }

  public void setMute(boolean muted) {
    isMute = muted;
  }

  public int getCurrentPosition() {
    return currentPosition;
  }

  public void setCurrentPosition(int position) {
    currentPosition = position;
  }

  public String getPath() {
    return localPath;
  }

  boolean isPaused() {
    return isPaused;
  }

  void needToPause() {
    isPaused = true;
  }

  void resetPause() {
    isPaused = false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Booleans are written as 1 or 0 and read back by comparing with 1.
    dest.writeInt(this.scalable ? 1 : 0);
    dest.writeInt(this.autoplay ? 1 : 0);
    dest.writeInt(this.pausable ? 1 : 0);
    dest.writeInt(this.muteByDefault ? 1 : 0);
    dest.writeInt(this.isMute ? 1 : 0);
    dest.writeInt(this.isPaused ? 1 : 0);

    dest.writeString(localPath);

    dest.writeInt(currentPosition);
    dest.writeString(adTitle);
    dest.writeString(description);
    dest.writeLong(duration);
    dest.writeString(clickThrough);
    dest.writeStringList(this.impressions);
    dest.writeStringList(this.clickTracking);
    dest.writeStringList(this.error);
    dest.writeMap(this.trackers);
    dest.writeString(ctaText);
    dest.writeList(companionAds);
    // Only the hash is written; the listener itself stays in the static map.
    dest.writeInt(listenerHash);
    dest.writeList(progressToTrack);

    // progress tracker will be extracted again from the map
  }

  public static final Parcelable.Creator<VideoModel> CREATOR
      = new Parcelable.Creator<VideoModel>() {
    @Override
    public VideoModel createFromParcel(Parcel in) {
      return new VideoModel(in);
    }

    @Override
    public VideoModel[] newArray(int size) {
      return new VideoModel[size];
    }
  };
}
