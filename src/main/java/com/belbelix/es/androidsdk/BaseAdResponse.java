package com.belbelix.es.androidsdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the response object that holds all the information on every ad, placement, layout and configuration
 *
 */

public class BaseAdResponse {
  JSONArray jsonSlots = null;
  String requestId = null;
  String serverMessage = null;
  JSONObject placement = null;
  JSONObject dynamicLayout = null;
  JSONObject configuration = null;

  /**
   * optString makes message and requestId the empty string when they are absent.
   */
  BaseAdResponse(JSONObject jsonResponse) throws Exception {
    serverMessage = jsonResponse.optString("message");
    requestId = jsonResponse.optString("requestId");
    placement = jsonResponse.optJSONObject("placement");
    // A "dynamicLayout" value that is not a JSON object leaves dynamicLayout null.
    if (placement != null && placement.has("dynamicLayout")) {
      dynamicLayout = placement.optJSONObject("dynamicLayout");
    }

    configuration = jsonResponse.optJSONObject("configuration");
    // A missing or non-array "ads" throws here, before the configuration is applied.
    jsonSlots = jsonResponse.getJSONArray("ads");

    // Configuration is applied only after parsing succeeds, and a null configuration is passed on
    // as is.
    DynamicConfiguration.update(configuration);
  }

  /**
   * Returns the configuration object
   * @return configuration
   */
  public JSONObject getConfiguration() {
    return configuration;
  }

  /**
   * Returns the dynamic layout
   * @return dynamic layout
   */
  public JSONObject getDynamicLayout() {
    return dynamicLayout;
  }

  /**
   * Returns the ad slots included on the response
   * @return ad slots
   */
  public JSONArray getJSONSlots() {
    return jsonSlots;
  }

  /**
   * Returns the message included on the response (if present)
   * @return server response message
   */
  public String getMessage() {
    return serverMessage;
  }

  /**
   * Returns the placement included on the response
   * @return placement
   */
  public JSONObject getPlacement() {
    return placement;
  }

  /**
   * Returns the requestId included on the response
   * @return requestId
   */
  public String getRequestId() {
    return requestId;
  }

  /**
   * Checks if the response has Ads
   * @return true if the response has Ads
   */
  public boolean isFilled() {
    // False for an empty "ads" array as well as a missing one.
    return jsonSlots != null && jsonSlots.length() > 0;
  }

  /**
   * Sets the dynamic layout from cache.
   *
   * @param jsonObject the layout cached object.
   */
  public void setCachedDynamicLayout(JSONObject jsonObject) {
    // Replaces any layout that came in the server response.
    dynamicLayout = jsonObject;
  }
}
