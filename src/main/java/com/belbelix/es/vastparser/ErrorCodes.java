/*
 * Each constant holds its fixed number, and getURLs turns a list of error tracking urls into
 * ready-to-send ones for one code.
 */
package com.belbelix.es.vastparser;

import java.util.ArrayList;
import java.util.List;

/**
 * The VAST error codes that the SDK reports, each with its IAB number. Error URLs carry the
 * [ERRORCODE] macro, which getURLs replaces with the number.
 */
public enum ErrorCodes {
    XML_PARSING(100),
    VIDEO_LINEARITY(201),
    VIDEO_DURATION(202),
    VIDEO_SIZE(203),
    WRAPPER(300),
    WRAPPER_LIMIT(302),
    WRAPPER_NO_ADS(303),
    NOT_FOUND_SUPPORTED_MEDIA_FILE(403),
    VIDEO_PLAYER_CANNOT_PLAY(405),
    UNABLE_TO_FIND_COMPANION_AD_SUPPORTED_RESOURCE(604),
    UNDEFINED(900);

    static final String ERROR_CODE_MACRO = "[ERRORCODE]";

    private final int code;

    ErrorCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns a new list of the urls with the macro replaced by the code; null or empty input gives
     * an empty list.
     */
    public static List<String> getURLs(List<String> urls, ErrorCodes code) {
        List<String> result = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                // Replaces every occurrence of the macro: with WRAPPER_LIMIT,
                // "...&err=[ERRORCODE]" becomes "...&err=302", and a url without the macro passes
                // through unchanged.
                result.add(url.replace(ERROR_CODE_MACRO, Integer.toString(code.getCode())));
            }
        }
        return result;
    }
}
