/*
 * Fetches an ad response off the UI thread. doInBackground first makes sure the request's device
 * info has an advertising id, then POSTs the request JSON to the ad server with the api key as
 * Authorization and parses the reply into a BaseAdResponse. A dynamic layout in the reply is
 * stored per placement and orientation; otherwise the layout cached at construction is attached.
 * Exceptions are returned as the result rather than thrown, and onPostExecute, on the UI thread,
 * turns every result into exactly one listener callback: success only for a filled response, a
 * GENERIC failure otherwise.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class AdLoadTask extends AsyncTask<Void, Void, Object> {

    // The system property "belbelix.adServerUrl" points requests at another ad server.
    static String URL = System.getProperty("belbelix.adServerUrl", "https://ads.belbelix.com/requests");
    interface AdLoadTaskListener {
        void onLoadAdSuccess(BaseAdRequest request, BaseAdResponse response);
        void onLoadAdFailure(BaseAdRequest request, AdError error, final Exception exception);
    }
    AdLoadTaskListener adLoadTaskListener = null;
    BaseAdRequest request = null;
    JSONObject cachedJson = null;

    Context context = null;

    String apiKey;

    AdLoadTask(String apiKey, BaseAdRequest request, AdLoadTaskListener adLoadTaskListener, Context context) {
        this.apiKey = apiKey;
        this.adLoadTaskListener = adLoadTaskListener;
        this.request = request;
        this.context = context;
        // The cached layout is read here, before this task's own response can store a newer one
        // for the same placement and orientation.
        cachedJson = DynamicLayoutManager.getLayoutForPlacement(request.placementName, request.deviceInfo.orientation);
    }

    @Override
    public Object doInBackground(Void... params) {

        try {
            if (TextUtils.isEmpty(request.deviceInfo.getAdvertisingId())) {
                request.deviceInfo.requestAdvertisingIdNotInUIThread(context);
            }
        } catch (Exception ex) {
            // A failure to get the advertising id is only logged and the request still goes out;
            // the task ends early only if the logging itself throws.
            try {
                BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Failure in getting Advertising Id", ex);
            } catch (Exception e) {
                return e;
            }
        }

        try {
            // The context is no longer needed once the advertising id was requested
            context = null;
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(URL).openConnection();

            try {
                Integer reqTimeout = DynamicConfiguration.getInt("general", DynamicConfiguration.Settings.adReqTimeout);
                // With no configured timeout the connection keeps its default timeouts.
                if (reqTimeout != null) {
                    urlConnection.setConnectTimeout(reqTimeout);
                    urlConnection.setReadTimeout(reqTimeout);
                }

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", apiKey);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // Send the post body
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(request.getJsonObject().toString());
                writer.flush();
                writer.close();

                urlConnection.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String inputLine;
                StringBuilder strBuilder = new StringBuilder();

                // Lines are joined without their line breaks, which JSON parsing does not need.
                while ((inputLine = in.readLine()) != null) {
                    strBuilder.append(inputLine);
                }
                BaseAdResponse baseAdResponse = new BaseAdResponse(new JSONObject(strBuilder.toString()));
                if (baseAdResponse.getDynamicLayout() != null) {
                    DynamicLayoutManager.addLayoutForPlacement(request.placementName, request.deviceInfo.orientation, baseAdResponse.getDynamicLayout());
                } else {
                    if (cachedJson != null) {
                        baseAdResponse.setCachedDynamicLayout(cachedJson);
                    }
                }

                return baseAdResponse;
            } catch (Exception e) {
                return e;
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        try {
            if (result != null) {
                if (result instanceof BaseAdResponse) {
                    BaseAdResponse baseAdResponse = (BaseAdResponse) result;
                    // A parsed but unfilled response is still a failure for the listener.
                    if (baseAdResponse.isFilled()) {
                        adLoadTaskListener.onLoadAdSuccess(request, baseAdResponse);
                    } else {
                        // An unfilled response is reported as GENERIC, with its request.
                        adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, new Exception("AdLoadTask response has no ads"));
                    }
                } else if (result instanceof Exception) {
                    adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, (Exception) result);
                } else {
                    adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, new Exception("AdLoadTask returns unknown object " + result));
                }
            } else {
                // A null result can only come from a caller outside doInBackground, which itself
                // always returns a response or an exception.
                adLoadTaskListener.onLoadAdFailure(request, AdError.GENERIC, new Exception("AdLoadTask returns null"));
            }
        } catch (Exception e) {
            // An exception thrown by the listener is logged here instead of propagating out of the
            // UI-thread callback.
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "AdResponse was fetched but controller could not be notified", e);
        }
    }
}
