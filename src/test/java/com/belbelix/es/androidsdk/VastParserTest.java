/*
 * Checks VastParser on inline XML and on documents served under stub.address. It covers how far a
 * wrapper chain is followed for a given limit, how Error URLs gather across levels, and which
 * ErrorCodes broken or incomplete documents give. It also checks the [ERRORCODE] substitution done
 * by ErrorCodes.getURLs.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelix.es.vastparser.BelbelixVastValidationException;
import com.belbelix.es.vastparser.ErrorCodes;
import com.belbelix.es.vastparser.Vast;
import com.belbelix.es.vastparser.VastParser;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VastParserTest extends StandInTest {

    /**
     * Builds a one-ad VAST 3.0 wrapper whose VASTAdTagURI is next and whose single Error URL is
     * error.
     */
    static String wrapper(String next, String error) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>" + next + "</VASTAdTagURI><Error>" + error + "</Error></Wrapper></Ad></VAST>";
    }

    /**
     * Returns the validation exception that parsing throws; if parsing succeeds the test fails, so
     * the trailing null never reaches a caller.
     */
    static BelbelixVastValidationException invalid(String xml) throws Exception {
        try {
            new VastParser(3).parse(xml);
        } catch (BelbelixVastValidationException e) {
            return e;
        }
        fail("Parsed " + xml);
        return null;
    }

    @Test
    public void wrappersAreFollowedUpToTheLimitAndErrorCodesFillTheirUrls() throws Exception {
        String chain = wrapper(stub.address + "/files/vast_wrapper.xml", "http://errors/first?e=[ERRORCODE]");
        // With limit 2 both wrappers are followed down to the inline ad, and the Error URLs run
        // from the outermost level down with [ERRORCODE] still in place.
        Vast vast = new VastParser(2).parse(chain);
        assertEquals("Green Video", vast.getAdTitle());
        assertEquals(Arrays.asList("http://errors/first?e=[ERRORCODE]", stub.address + "/track/wrapper-error?code=[ERRORCODE]",
                stub.address + "/track/video-error?code=[ERRORCODE]"), vast.getError());
        assertTrue(vast.getTrackers().containsKey("progress_10%"));
        assertTrue(vast.isValid());

        try {
            // With limit 1 the second wrapper is one too many: the Error URLs of the two levels
            // read so far come back with 302 in place of [ERRORCODE].
            new VastParser(1).parse(chain);
            fail("Went past the wrapper limit");
        } catch (TrackException e) {
            assertEquals(Arrays.asList("http://errors/first?e=302", stub.address + "/track/wrapper-error?code=302"), e.trackers);
        }
    }

    @Test
    public void unusableDocumentsAndAdsAreRejectedWithTheirCodes() throws Exception {
        assertEquals(ErrorCodes.XML_PARSING, invalid("<VAST><Ad>").errorCode);
        assertEquals(ErrorCodes.WRAPPER_NO_ADS, invalid("<VAST version=\"3.0\"/>").errorCode);
        // parse accepts an inline ad without media files and turns the duration 00:00:01.500 into
        // 1500 ms; only isValid rejects the ad.
        Vast noMedia = new VastParser(3).parse("<VAST><Ad><InLine><Creatives><Creative><Linear><Duration>00:00:01.500</Duration>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        assertEquals(1500, noMedia.getDuration());
        try {
            noMedia.isValid();
            fail("Valid without a media file");
        } catch (BelbelixVastValidationException e) {
            assertEquals(ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE, e.errorCode);
        }

        assertEquals(Collections.singletonList("http://e/?c=203&d=203"), ErrorCodes.getURLs(Collections.singletonList("http://e/?c=[ERRORCODE]&d=[ERRORCODE]"), ErrorCodes.VIDEO_SIZE));
        assertEquals(Collections.<String>emptyList(), ErrorCodes.getURLs(null, ErrorCodes.UNDEFINED));
    }
}
