package com.belbelix.es.androidsdk;

/**
 * The AdError enum holds all the error codes that can be returned from the SDK.
 */
public enum  AdError {
    /**
     * Every failure raised by AdLoadTask is reported as GENERIC.
     */
    GENERIC, VIDEO
}
