/*
 * Checks BelbelixLogger's two outputs: lines printed under the Belbelix tag, filtered by the level
 * passed to setLogger, and batches of entries sent to the stub's log endpoint, filtered by the
 * server level. Turning printing off does not stop errors from being sent.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.androidsdk.logging.BelbelixLogger.Levels;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoggerTest extends StandInTest {

    @Test
    public void printsFromTheSetLevelAndSendsErrorsInOneBatch() throws Exception {
        // Printing from WARN up: the DEBUG entry stays out of the printed lines, and so does the
        // third error, logged after printing is turned off.
        Belbelix.getInstance(activity()).setLogger(true, "WARN");
        ShadowLog.clear();
        BelbelixLogger.BelbelixLog(Levels.ERROR, "first failure");
        BelbelixLogger.BelbelixLog(Levels.DEBUG, "some detail", null);
        BelbelixLogger.BelbelixLog(Levels.WARN, "a warning");
        BelbelixLogger.BelbelixLog(Levels.ERROR, "second failure");
        Belbelix.getInstance().setLogger(false, null);
        BelbelixLogger.BelbelixLog(Levels.ERROR, "third failure");

        List<String> printed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Belbelix")) {
            printed.add(item.msg);
        }
        assertTrue(printed.contains("[ERROR]: first failure"));
        // The WARN line has one more space after the colon than the ERROR lines, so all messages
        // start at the same column.
        assertTrue(printed.contains("[WARN]:  a warning"));
        assertTrue(printed.contains("[ERROR]: second failure"));
        assertFalse(printed.toString().contains("some detail"));
        assertFalse(printed.toString().contains("third failure"));

        // The configured server level (default ERROR) leaves the warning out
        await("the log batch", () -> batchWith("third failure") != null);
        List<String> sent = new ArrayList<>();
        JSONArray batch = batchWith("third failure");
        for (int i = 0; i < batch.length(); i++) {
            sent.add(batch.getJSONObject(i).getString("message"));
            assertEquals("ERROR", batch.getJSONObject(i).getString("level"));
        }
        assertTrue(sent.containsAll(Arrays.asList("first failure", "second failure", "third failure")));
    }

    /**
     * Returns the first batch whose JSON text contains the message, or null; it iterates under the
     * list's lock so a batch added meanwhile can't break the loop.
     */
    static JSONArray batchWith(String message) {
        synchronized (stub.logBatches) {
            for (JSONArray batch : stub.logBatches) {
                if (batch.toString().contains(message)) {
                    return batch;
                }
            }
        }
        return null;
    }
}
