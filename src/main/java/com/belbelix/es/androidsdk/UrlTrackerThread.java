/*
 * Requests each tracker url in a list, in repeated passes, until every url has succeeded or the
 * pass limit is reached. run removes each url that hitUrl reports as successful, so later passes
 * retry only the failures. Each pass holds the list's lock, so other code sharing the list should
 * synchronize on it too. After run finishes, the list reference is dropped.
 */
package com.belbelix.es.androidsdk;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class UrlTrackerThread implements Runnable
{
    /**
     * Counts passes, not extra retries. With 1, each url is tried once. With 0 or less, none is
     * tried.
     */
    int maxRetries = 1;
    List<String> urls;

    public UrlTrackerThread( List<String> urls )
    {
        this( urls, DynamicConfiguration.getIntFallbackToDefault( "general", DynamicConfiguration.Settings.trackerReqRetries ) );
    }

    public UrlTrackerThread( List<String> urls, int times )
    {
        this.urls = urls;
        maxRetries = times;
    }

    boolean hitUrl( String trackerUrl )
    {
        // Becomes false only when a connection object exists but connecting or reading throws, for
        // example on a connect timeout.
        boolean bSucess = true;
        HttpURLConnection connection = null;
        try
        {
            connection = ( HttpURLConnection ) new URL( trackerUrl ).openConnection();
            Integer timeOut = DynamicConfiguration.getInt( "general", DynamicConfiguration.Settings.trackerReqTimeout );
            // Without a configured timeout, the connection keeps its default timeouts.
            if ( timeOut != null )
            {
                connection.setConnectTimeout( timeOut );
                connection.setReadTimeout( timeOut );
            }
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Error responses are only logged. hitUrl still reports success, so the url is removed
            // and not retried.
            if ( responseCode >= 400 )
                log( new Exception( "Server Response : " + responseCode ), trackerUrl );
        }
        catch ( Exception e )
        {
            log( e, trackerUrl );
            // A url that cannot be opened at all counts as handled and is not retried
            if ( connection != null )
                bSucess = false;
        }
        finally
        {
            if ( connection != null )
            {
                try
                {
                    connection.disconnect();
                }
                catch ( Exception e )
                {
                    log( e, trackerUrl );
                }
            }
        }

        return bSucess;
    }

    void log( Exception e, String trackerUrl )
    {
        BelbelixLogger.BelbelixLog( true, BelbelixLogger.Levels.ERROR, "TrackerThread | Couldn't track url", e, "url", trackerUrl );
    }

    @Override
    public void run()
    {
        if ( urls != null )
        {
            int iTimeoutCount = 0;
            // Example: maxRetries 3 and urls [a, b], where a answers and b times out. Pass 1
            // removes a, passes 2 and 3 retry b, and then the loop ends with b still in the list.
            // Passes run back to back with no pause.
            while ( iTimeoutCount < maxRetries )
            {
                synchronized ( urls )
                {
                    for ( final Iterator<String> iterator = urls.iterator(); iterator.hasNext(); )
                    {
                        String trackerUrl = iterator.next();
                        if ( hitUrl( trackerUrl ) )
                            iterator.remove();
                    }

                    // Ends early once every url has succeeded.
                    if ( urls.isEmpty() )
                        break;
                }
                iTimeoutCount++;
            }
        }
        // Dropping the reference makes a second run do nothing.
        urls = null;
    }
}
