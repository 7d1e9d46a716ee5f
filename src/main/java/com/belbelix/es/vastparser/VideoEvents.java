/*
 * The constant names equal the VAST event attribute values; addTrackers compares them with
 * progress.name() to key offset trackers.
 */
package com.belbelix.es.vastparser;

/**
 * The names of the VAST tracking events the SDK fires; trackers are keyed by these names.
 */
public enum VideoEvents {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, progress, pause, resume, fullscreen
}
