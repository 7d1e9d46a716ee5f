/*
 * Builds the JSON body of an ad request from device details, user data, SDK settings and placement
 * options. The constructor stores the placement, slot count and prefetch flag, and decides once
 * whether to ask for a layout. getJsonObject then builds each section through its helper getters,
 * which read deviceInfo and static state at the moment of the call.
 */
package com.belbelix.es.androidsdk;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

class BaseAdRequest {

  DeviceInfo deviceInfo;
  int slot;
  boolean preloading;
  String placementName;
  boolean requestDynamicLayout;

  BaseAdRequest(String placement, int slotsNumber, boolean prefetch, DeviceInfo deviceInformation) {
    placementName = placement;
    slot = slotsNumber;
    preloading = prefetch;
    deviceInfo = deviceInformation;
    // Asks the server for a layout only when none is stored for this placement in the device's
    // current orientation; if one already exists, dynamicLayout is sent as false.
    requestDynamicLayout = !DynamicLayoutManager.contains(placement, deviceInformation.orientation);
  }

  JSONObject getAppJson() throws JSONException {
    JSONObject app = new JSONObject();

    app.put("bundle", deviceInfo.getPackageName());
    app.put("version", deviceInfo.getVersionName());

    return app;
  }

  JSONObject getCarrier() throws JSONException {
    JSONObject carrier = new JSONObject();

    carrier.put("carrierName", deviceInfo.getCarrier());
    carrier.put("isoCountryCode", deviceInfo.getSimCountryIso());
    carrier.put("mobileCountryCode", deviceInfo.getMCC());
    carrier.put("mobileNetworkCode", deviceInfo.getMNC());
    return carrier;
  }

  JSONObject getDeviceJson() throws JSONException {
    JSONObject device = new JSONObject();

    device.put("dnt", deviceInfo.getDnt());
    device.put("ua", deviceInfo.getUA());
    device.put("geo", getGeoJson());
    device.put("carrier", getCarrier());
    device.put("language", deviceInfo.getLanguage());
    device.put("ifa", deviceInfo.getAdvertisingId());
    device.put("didsha1", deviceInfo.getDigestedAdvertisingId());
    // In org.json, putting a null value removes the key, so dpidsha1 never appears in the output.
    device.put("dpidsha1", null);
    device.put("make", deviceInfo.getDeviceManufacturer());
    device.put("model", deviceInfo.getDeviceModel());
    device.put("platform", deviceInfo.getPlatform());
    device.put("os", "Android");
    device.put("osv", deviceInfo.getOSVersion());
    device.put("osapilevel", deviceInfo.getOSVersionInt());
    device.put("connectiontype", deviceInfo.getOpenRTBConnectionType());
    device.put("devicetype", 1);
    device.put("width", deviceInfo.getScreenWidth());
    device.put("height", deviceInfo.getScreenHeight());
    device.put("orientation", deviceInfo.getOrientation());

    return device;
  }

  JSONObject getGeoJson() throws JSONException {
    JSONObject geo = new JSONObject();
    Location location = deviceInfo.getLocation();

    // With no location this returns null, and the callers' put then leaves the geo key out of both
    // the user and device sections.
    if (location == null) {
      geo = null;
    } else {
      geo.put("lng", location.getLongitude());
      geo.put("lat", location.getLatitude());
    }

    return geo;
  }

  /**
   * Every call builds fresh objects, and any JSONException from a section stops the whole request.
   * Geo is built twice, once for user and once for device, each from a fresh location read.
   */
  JSONObject getJsonObject() throws JSONException {
    JSONObject request = new JSONObject();

    request.put("user", getUserJson());
    request.put("device", getDeviceJson());
    request.put("meta", getMetaJson());
    request.put("placement", getPlacementJson());
    // Sends the prefetch flag given to the constructor unchanged.
    request.put("preloading", preloading);
    request.put("app", getAppJson());

    return request;
  }

  JSONObject getMetaJson() throws JSONException {
    JSONObject meta = new JSONObject();

    meta.put("sdkVersion", Belbelix.getSDKVersion());
    meta.put("apiVersion", Belbelix.getApiVersion());
    meta.put("sandbox", Belbelix.getInstance().isInSandbox());
    meta.put("mediationAdapter", Belbelix.getInstance().getMediationAdapter());
    // Sends the version of the configuration the client currently holds.
    meta.put("configVersion", DynamicConfiguration.getVersion());

    return meta;
  }

  JSONObject getPlacementJson() throws JSONException {
    JSONObject placement = new JSONObject();

    placement.put("name", placementName);
    placement.put("slots", slot);
    placement.put("dynamicLayout", requestDynamicLayout);

    return placement;
  }

  JSONObject getUserJson() throws JSONException {
    JSONObject user = new JSONObject();

    user.put("uuid", deviceInfo.getUUID());
    user.put("geo", getGeoJson());
    // Year of birth and gender come from static user state, not from deviceInfo.
    user.put("yob", BelbelixUser.getYearOfBirth());
    user.put("gender", BelbelixUser.getGender());

    return user;
  }
}
