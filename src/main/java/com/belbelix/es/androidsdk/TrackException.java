/*
 * Exception that keeps the original cause and its error code. It also holds the tracker urls that
 * ErrorCodes.getURLs derives from the given list for that code. Its message is copied from the
 * cause.
 */
package com.belbelix.es.androidsdk;

import com.belbelix.es.vastparser.ErrorCodes;

import java.util.List;

public class TrackException extends Exception
{
    final Exception exception;
    final List<String> trackers;
    final ErrorCodes errorCodes;

    public TrackException( final Exception e, final List<String> trackers, final ErrorCodes errorCode )
    {
        // A null cause throws here, before any field is set.
        super(e.getMessage());
        this.exception = e;
        this.trackers = ErrorCodes.getURLs(trackers, errorCode);
        this.errorCodes = errorCode;
    }
}
