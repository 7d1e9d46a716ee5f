/*
 * Holds the result of VastParser.parse. The parser writes the package-private fields directly: it
 * merges the URL lists across Wrappers and fills the creative fields from the InLine ad, and
 * callers read them through the getters. isValid checks that an InLine Linear with at least one
 * MediaFile was found, and isMediaFileValid tells which of those files can be played.
 */
package com.belbelix.es.vastparser;

import com.belbelix.es.vastparser.model.CompanionAd;
import com.belbelix.es.vastparser.model.MediaFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed VAST ad: the InLine ad's creative, with the impressions, trackers, click trackers and
 * error URLs of every Wrapper that led to it. The lists and the tracker map are mutable.
 */
public class Vast {

    /**
     * The type is lower-cased before it is compared with this list, so "Video/MP4" matches.
     */
    static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");

    String adTitle;
    String description;
    /**
     * In milliseconds; it stays 0 when the Duration is missing or is not a VAST time.
     */
    long duration;
    String clickThrough;
    /**
     * Only a Linear creative inside an InLine ad sets this; a Wrapper's Linear leaves it false.
     */
    boolean hasLinear;
    final List<String> clickTracking = new ArrayList<>();
    final List<String> impressions = new ArrayList<>();
    /**
     * parse wraps a later failure in a TrackException only when this list is not empty.
     */
    final List<String> error = new ArrayList<>();
    final Map<String, List<String>> trackers = new HashMap<>();
    final List<CompanionAd> companionAds = new ArrayList<>();
    final List<MediaFile> mediaFiles = new ArrayList<>();

    /**
     * A progressive file of a type Android plays.
     */
    public static boolean isMediaFileValid(MediaFile mediaFile) {
        // For example, type "VIDEO/MP4" with delivery "Progressive" passes, while "streaming"
        // delivery, an empty URL or type "application/x-mpegURL" fails.
        return mediaFile != null && mediaFile.getUrl() != null && !mediaFile.getUrl().isEmpty()
                && "progressive".equalsIgnoreCase(mediaFile.getDelivery())
                && mediaFile.getType() != null && PLAYABLE_TYPES.contains(mediaFile.getType().toLowerCase());
    }

    /**
     * Returns true, or throws when the ad has no Linear creative or no MediaFile.
     */
    public boolean isValid() throws BelbelixVastValidationException {
        // This checks only that a Linear and a MediaFile are present; isValid does not run
        // isMediaFileValid on the files.
        if (!hasLinear) {
            throw new BelbelixVastValidationException("VAST ad without a Linear creative", ErrorCodes.VIDEO_LINEARITY);
        }
        if (mediaFiles.isEmpty()) {
            throw new BelbelixVastValidationException("VAST ad without a MediaFile", ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE);
        }
        return true;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the Linear creative's duration in milliseconds
     */
    public long getDuration() {
        return duration;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getError() {
        return error;
    }

    /**
     * Keyed by event name; a progress event is keyed "progress_" and its offset.
     */
    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    /**
     * Returns the live list, so changes to it show in this Vast.
     */
    public List<MediaFile> getMediaFile() {
        return mediaFiles;
    }
}
