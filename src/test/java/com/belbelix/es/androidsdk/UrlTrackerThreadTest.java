/*
 * Checks that UrlTrackerThread requests each listed URL, keeps in the list only the unreachable
 * ones, and sends nothing when its second argument is zero.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UrlTrackerThreadTest extends StandInTest {

    @Test
    public void onlyUrlsThatCouldNotBeReachedAreTriedAgain() {
        // Nothing is expected to listen on port 1.
        String down = "http://127.0.0.1:1/track/down";
        // A mutable list, since the thread removes delivered URLs from it.
        List<String> urls = new ArrayList<>(Arrays.asList(stub.address + "/track/up", down, stub.address + "/files/none.png"));
        new UrlTrackerThread(urls, 3).run();
        assertEquals(1, stub.hitCount("/track/up"));
        // A 404 counts as delivered
        assertEquals(1, stub.hitCount("/files/none.png"));
        assertEquals(Collections.singletonList(down), urls);

        new UrlTrackerThread(new ArrayList<>(Collections.singletonList(stub.address + "/track/never")), 0).run();
        assertEquals(0, stub.hitCount("/track/never"));
    }
}
