/*
 * Keeps the failure's ErrorCodes value in a public final field beside the message, so whoever
 * catches it can report the matching code.
 */
package com.belbelix.es.vastparser;

/**
 * A VAST document or ad the SDK can't use, with the VAST error code that tells why.
 */
public class BelbelixVastValidationException extends Exception {

    public final ErrorCodes errorCode;

    public BelbelixVastValidationException(String message, ErrorCodes errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
