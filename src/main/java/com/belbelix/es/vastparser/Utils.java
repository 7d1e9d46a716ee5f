/*
 * Converts a VAST time to milliseconds with one anchored pattern. VastParser uses it for a Linear
 * creative's Duration and to check progress offsets, and it treats the thrown
 * NumberFormatException as an unusable time.
 */
package com.belbelix.es.vastparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern DURATION = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?");

    /**
     * Converts a VAST time, "HH:MM:SS" or "HH:MM:SS.mmm", to milliseconds: "00:01:05.250" gives
     * 65250. Any other text throws NumberFormatException.
     */
    public static long convertDuration(String duration) {
        Matcher m = DURATION.matcher(duration == null ? "" : duration.trim());
        if (!m.matches()) {
            throw new NumberFormatException("Not a VAST time: " + duration);
        }
        // The fraction is padded before it is cut to three digits, so ".25" gives 250 and ".5"
        // gives 500 milliseconds, not 5.
        long millis = m.group(4) == null ? 0 : Long.parseLong((m.group(4) + "00").substring(0, 3));
        return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000 + millis;
    }
}
