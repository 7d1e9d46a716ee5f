/*
 * Holds one ad built from a JSON slot: texts, image and icon creatives, impression and click
 * tracker lists, other trackers grouped by VAST event name, an optional VAST tag and a creation
 * time. The JSON constructor fills all of these. appendVastData later attaches a VideoModel and
 * fills a blank title, description or destination from the parsed VAST. isValid and hasExpired
 * decide whether the model may enter or stay in a placement pool. Equality and hashing use only
 * the id.
 */
package com.belbelix.es.androidsdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.es.vastparser.Vast;
import com.belbelix.es.vastparser.model.MediaFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad's POJO
 */
class BaseModel {

    protected CreativeModel image;
    protected CreativeModel icon;
    protected VideoModel video;
    protected String vasttag;
    String provider;
    String source;
    private String id;
    private String requestId = "";
    private List<String> impressionUrls;
    private List<String> clickUrls;
    private String destinationUrl;
    private String title;
    private String description;
    private String ctaText;
    private Double rating;
    private List<ExtraFieldModel> extra;
    /**
     * Keys are the names returned by Utils.convertBelbelixEventsToVast, and each value collects
     * every URL whose type maps to that name.
     */
    private Map<String, List<String>> trackers = new HashMap<String, List<String>>();
    /**
     * Stays 0 when the JSON constructor gets null, so hasExpired then reports true for any
     * realistic timeout.
     */
    private long timestamp = 0;
    private AdChoices adChoices;

    /**
     * Copy's constructor
     *
     * @param baseModel
     */
    public BaseModel(BaseModel baseModel) {
        // Lists, the tracker map and the creatives are assigned by reference, so the copy and the
        // original share them; for example, click URLs that appendVastData adds to one appear in
        // both.
        id = baseModel.id;
        requestId = baseModel.requestId;

        impressionUrls = baseModel.impressionUrls;
        clickUrls = baseModel.clickUrls;

        destinationUrl = baseModel.destinationUrl;

        title = baseModel.title;
        description = baseModel.description;
        ctaText = baseModel.ctaText;

        image = baseModel.image;
        icon = baseModel.icon;
        video = baseModel.video;
        rating = baseModel.rating;

        extra = baseModel.extra;
        vasttag = baseModel.vasttag;
        trackers = baseModel.trackers;
        timestamp = baseModel.timestamp;
        provider = baseModel.provider;
        source = baseModel.source;
        adChoices = baseModel.adChoices;
    }

    /**
     * Models constructor
     *
     * @param adJSON
     * @param requestId
     */
    BaseModel(JSONObject adJSON, String requestId) {
        // With a null adJSON every field keeps its default, so id is null and isValid returns
        // false because the title is empty.
        if (adJSON != null) {
            this.requestId = requestId;
           // Only the local parameter is replaced, so the id built below gets a random UUID
           // prefix, while the requestId field keeps the value as received, even if it is empty or
           // "null".
           if(TextUtils.isEmpty(requestId) || requestId.equalsIgnoreCase("null")) {
               requestId = UUID.randomUUID().toString();
            }

            this.title = adJSON.optString("headline");
            this.description = adJSON.optString("subHeadline");
            this.ctaText = adJSON.optString("ctaText");

            this.destinationUrl = adJSON.optString("destinationUrl");

            // A missing or non-numeric rating becomes -1, which makes getRatingImageUrl return
            // null.
            this.rating = adJSON.optDouble("rating", -1);

            /*
             * Initialize impression/click lists
             */
            this.impressionUrls = new ArrayList<String>();
            this.clickUrls = new ArrayList<String>();
            // This local shadows the trackers field, which is why the map below is reached through
            // this.trackers.
            JSONArray trackers = adJSON.optJSONArray("trackers");

            if (trackers != null) {
                JSONObject trackerJSON;
                String trackerType;
                String trackerURL;
                String vastEventName;
                int trackersSize = trackers.length();
                for (int i = 0; i < trackersSize; i++) {
                    trackerJSON = trackers.optJSONObject(i);
                    if (trackerJSON != null) {
                        // Types are matched case-insensitively, entries that are not JSON objects
                        // are skipped, and a tracker with an empty URL is dropped in every branch.
                        trackerType = trackerJSON.optString("type", "");

                        if ("impression".equalsIgnoreCase(trackerType)) {
                            trackerURL = trackerJSON.optString("url");
                            if (!TextUtils.isEmpty(trackerURL)) {
                                this.impressionUrls.add(trackerURL);
                            }
                        } else if ("click".equalsIgnoreCase(trackerType)) {
                            trackerURL = trackerJSON.optString("url");
                            if (!TextUtils.isEmpty(trackerURL)) {
                                this.clickUrls.add(trackerURL);
                            }
                        } else {
                            trackerURL = trackerJSON.optString("url");
                            if (!TextUtils.isEmpty(trackerURL)) {
                                vastEventName = Utils.convertBelbelixEventsToVast(trackerType);
                                List<String> trs;
                                // Two tracker types that convert to the same VAST name share one
                                // list, and a repeated URL is kept twice.
                                if (this.trackers.containsKey(vastEventName)) {
                                    trs = this.trackers.get(vastEventName);
                                } else {
                                    trs = new ArrayList<String>();
                                    this.trackers.put(vastEventName, trs);
                                }
                                trs.add(trackerURL);
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }

            // A CreativeModel is built even when the key is absent; whether it counts as usable is
            // left to its isValid.
            this.image = new CreativeModel(adJSON.optJSONObject("image"));
            this.icon = new CreativeModel(adJSON.optJSONObject("iconImage"));

            JSONObject videoJSON = adJSON.optJSONObject("video");
            if (videoJSON != null) {
                // Read only when a "video" object exists; a missing key leaves vasttag null, so
                // hasVastTag is false.
                vasttag = videoJSON.optString("vasttag", null);
            }

            this.adChoices = new AdChoices(adJSON.optJSONObject("adChoices"));

            this.provider = adJSON.optString("provider");

            this.source = adJSON.optString("source");

            this.extra = ExtraFieldModel.createList(adJSON.optJSONArray("extra"));

            // For example, request "r1" and slot id "42" give "r1_42", so the same slot id from
            // two responses yields two ids; BaseController removes pooled ads by comparing these
            // ids.
            this.id = requestId + "_" + adJSON.optString("id"); // Prefix with the request id
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * @param vast          The passed vast
     * @param videoFile     The {@link MediaFile} of the video
     * @param fileLocalPath The local path of the video
     * @param feedback      The listener passed on loadAd to be passed to video
     */
    void appendVastData(Vast vast, MediaFile videoFile, String fileLocalPath, BaseListener feedback) {
        // The autoplay, pausable and mute flags come from the "general" configuration section, not
        // from the placement.
        video = new VideoModel(vast, fileLocalPath, videoFile, DynamicConfiguration.getBoolean("general", DynamicConfiguration.Settings.autoplay), DynamicConfiguration.getBoolean("general", DynamicConfiguration.Settings.videoPausable), DynamicConfiguration.getBoolean("general", DynamicConfiguration.Settings.mute), feedback, this);
        if (TextUtils.isEmpty(title)) {
            title = vast.getAdTitle();
        }
        if (TextUtils.isEmpty(description)) {
            description = vast.getDescription();
        }
        // The VAST click-through and its click trackers are used together, and only when the JSON
        // gave no destination; otherwise the VAST click tracking is not added.
        if (TextUtils.isEmpty(destinationUrl)) {
            destinationUrl = vast.getClickThrough();
            clickUrls.addAll(vast.getClickTracking());
        }
    }

    /**
     * Returns whenever is valid
     */
    boolean isValid() {
        // For example, a title with a valid icon but no valid image passes, while an empty title
        // fails whatever creatives exist.
        return (!TextUtils.isEmpty(title) && ((image != null && image.isValid()) || (icon != null && icon.isValid())));
    }

    /**
     * Returns the Id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the impression URLs
     */
    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    /**
     * Returns the click URLs
     */
    public List<String> getClickUrls() {
        return clickUrls;
    }

    /**
     * Returns the destination URL
     */
    public String getDestinationUrl() {
        return destinationUrl;
    }

    /**
     * Return the Title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Return the Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the CTA text
     */
    public String getCTAText() {
        return ctaText;
    }

    /**
     * Return the Image {@link CreativeModel}
     */
    @NonNull
    public CreativeModel getImage() {
        return image;
    }

    @NonNull
    public CreativeModel getIcon() {
        return icon;
    }

    /**
     * Return the Rating
     */
    public Double getRating() {
        return rating;
    }

    /**
     * Returns the Rating Image URL
     */
    public String getRatingImageUrl() {
        if (getRating() >= 0) {
            String ratingIndex = "00";
            try {
                // Adding 100 keeps two digits after the leading one is cut: 4.5 gives 145, then
                // "45"; 0.5 gives 105, then "05"; 3 gives 130, then "30".
                ratingIndex = Integer.toString((int) (rating * 10 + 100)).substring(1);
            } catch (Exception e) {
            }

            // The "##" placeholder in the path is replaced by the two-digit index.
            return "https://s3.amazonaws.com/belbelix-assets/media/images/ads/ratings/##.png".replace("##", ratingIndex);
        } else {
            return null;
        }
    }

    /**
     * Return the Extra info
     */
    public List<ExtraFieldModel> getExtra() {
        return extra;
    }

    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    /**
     * Checks if the model has expired
     *
     * @return true if expired, false if not
     */
    boolean hasExpired(String placementName) {
        // The age in milliseconds is compared with the placement's bufferTimeout: with a timestamp
        // of 1000 and a timeout of 5000, the model expires once the current time passes 6000, and
        // an age of exactly 5000 is not expired.
        return System.currentTimeMillis() - timestamp > DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.bufferTimeout);
    }

    void failToLoadVast() {
        // Clearing the tag makes hasVastTag false, so BaseController.bindModelToMediaViews then
        // takes the image path for this model.
        vasttag = null;
    }

    public VideoModel getVideo() {
        return video;
    }

    public String getVastTag() {
        return vasttag;
    }

    boolean hasVastTag() {
        return !TextUtils.isEmpty(vasttag);
    }

    @Override
    public boolean equals(Object o) {
        // The getClass check means a subclass instance never equals a BaseModel; two models with
        // null ids compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        BaseModel baseModel = (BaseModel) o;
        return TextUtils.equals(id, baseModel.id);
    }

    @NonNull
    public AdChoices getAdChoices() {
        return adChoices;
    }

    @Override
    public int hashCode() {
        // This matches equals, which compares only the id: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
