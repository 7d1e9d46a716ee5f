/*
 * Holds one Companion's static resource, its creative type and its click-through, all fixed at
 * construction. It also holds click-tracking URLs and per-event tracking URLs, which
 * VastParser.addAd fills afterwards through the getters.
 */
package com.belbelix.es.vastparser.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Companion of a VAST ad. Serializable, so that a VideoModel carries it through a Parcel.
 */
public class CompanionAd implements Serializable {

    private final String staticResource;
    private final String creativeType;
    private final String clickThrough;
    /**
     * Both collections use concrete types that are Serializable. The getters return these live
     * instances, and addAd appends to them.
     */
    private final ArrayList<String> clickTracking = new ArrayList<>();
    private final HashMap<String, List<String>> trackingEvents = new HashMap<>();

    public CompanionAd(String staticResource, String creativeType, String clickThrough) {
        this.staticResource = staticResource;
        this.creativeType = creativeType;
        this.clickThrough = clickThrough;
    }

    /**
     * True for a StaticResource of an image type, e.g. image/png.
     */
    public boolean isImageResource() {
        // For example, "image/PNG" passes and "text/html" fails. A missing StaticResource or
        // creativeType fails too, whether addAd gives it as null or as an empty string.
        return staticResource != null && !staticResource.isEmpty()
                && creativeType != null && creativeType.toLowerCase().startsWith("image/");
    }

    public String getStaticResource() {
        return staticResource;
    }

    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }
}
