/*
 * Immutable record of one MediaFile. VastParser.addAd builds it from the element's text and
 * attributes, and Vast.isMediaFileValid reads the URL, type and delivery to decide whether it is
 * playable. An attribute missing from the XML arrives as an empty string, not null.
 */
package com.belbelix.es.vastparser.model;

/**
 * A Linear creative's MediaFile: its url and the attributes the SDK chooses by.
 */
public class MediaFile {

    private final String url;
    private final String type;
    private final String delivery;
    private final boolean scalable;

    public MediaFile(String url, String type, String delivery, boolean scalable) {
        this.url = url;
        this.type = type;
        this.delivery = delivery;
        this.scalable = scalable;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getDelivery() {
        return delivery;
    }

    public boolean getScalable() {
        return scalable;
    }
}
