package com.belbelix.es.androidsdk.logging;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.belbelix.es.androidsdk.Belbelix;
import com.belbelix.es.androidsdk.DeviceInfo;
import com.belbelix.es.androidsdk.DynamicConfiguration;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Logs to logcat when enabled locally, and batches events to a remote endpoint. Sending runs on a
 * single background thread.
 */
public class BelbelixLogger {

  // The system property "belbelix.logServerUrl" points log batches at another endpoint.
  private static String SERVER_LOGGER = System.getProperty("belbelix.logServerUrl", "https://sdklogs.adnetwork.example");

  private static final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Batch delay in ms. It is read from configuration on the first log call and falls back to 1000
   * when unset.
   */
  static Integer timeout;

  /**
   * One thread, so batches are sent one at a time in submission order.
   */
  static ExecutorService executorService = Executors.newSingleThreadExecutor();

  /**
   * An enum declared for the logger levels.
   */
  public enum Levels {
    /**
     * Declaration order is the severity order used by compareTo: DEBUG < ALL < INFO < WARN <
     * ERROR. A threshold of ALL still excludes DEBUG.
     */
    DEBUG("DEBUG"),
    ALL("ALL"),
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR");

    private String text;

    Levels(String text) {
      this.text = text;
    }
  }

  protected static boolean isLocalLoggerEnabled = false;
  protected static Levels userLevel = null;

  /**
   * Serialized events waiting for the next batch. sendEventToServer adds to it from any thread and
   * sendEvents drains it on the executor, so it is synchronized.
   */
  static List<String> pendingEvents = Collections.synchronizedList(new ArrayList<String>());

  /**
   * This method logs the message in logcat in case logs are enabled, and to the remote logger.
   *
   * @param levels     The level of the log
   * @param logMessage The actual message to be logged
   */
  public static void BelbelixLog(Levels levels, String logMessage) {
    BelbelixLog(levels, logMessage, null);
  }

  /**
   * This method logs the message in logcat in case logs are enabled, and to the remote logger.
   *
   * @param levels     The level of the log
   * @param logMessage The actual message to be logged
   */
  public static void BelbelixLog(Levels levels, String logMessage, Throwable throwable,
                                  String... extras) {
    BelbelixLog(false, levels, logMessage, throwable, extras);
  }

  /**
   * This method logs the message in logcat and/or in a configuration server.
   *
   * @param logMessage The actual message to be logged
   * @param levels     The level of the log
   * @param skipLogCat Pass {@code true} if you do not want to print the log-event in logCat.
   */
  public static void BelbelixLog(boolean skipLogCat, Levels levels, String logMessage,
                                  Throwable throwable, String... extras) {
    // Null or empty messages are dropped before reaching any output.
    if (TextUtils.isEmpty(logMessage)) {
      return;
    }

    if (timeout == null) {
      // Query timeout from configuration service
      timeout = DynamicConfiguration.getIntFallbackToDefault(
              "general",
              DynamicConfiguration.Settings.loggerBatchTimeout);

      if (timeout == null) {
        timeout = 1000;
      }
    }

    BelbelixLogger logger = new BelbelixLogger();
    if (!skipLogCat) {
      logger.logToLogCat(levels, logMessage, throwable);
    }

    logger.logToServer(levels, logMessage, throwable, extras);
  }

  /**
   * By default logs are disabled, and you can enable logs with this method for the required
   * level of logs. Supported levels: [ALL, DEBUG, INFO, WARN, ERROR].
   *
   * @param levelName The name of the mode as a {@code String}.
   */
  public static void enableWithLevel(String levelName) {
    // Any other name, including "ALL", selects ALL. A null levelName throws.
    if (levelName.equals("ERROR") ||
            levelName.equals("WARN") ||
            levelName.equals("INFO") ||
            levelName.equals("DEBUG")) {
      userLevel = Levels.valueOf(levelName);
    } else {
      //default,no suppressed logs
      userLevel = Levels.ALL;
    }

    isLocalLoggerEnabled = true;
  }

  /**
   * Disables logging messages from the {@link #BelbelixLog} method.
   */
  public static void disable() {
    isLocalLoggerEnabled = false;
  }

  void logToLogCat(Levels levels, @NonNull String logMessage, Throwable throwable) {
    // The enabled check must come first: userLevel stays null until enableWithLevel runs, and
    // compareTo(null) throws.
    if (isLocalLoggerEnabled && levels.compareTo(userLevel) >= 0) {

      if (throwable != null) {
        logMessage += ": " + throwable.toString();
      }

      // DEBUG has no case here, so it prints nothing even when it passes the level check.
      switch (levels) {
        case ALL:
          Log.d("Belbelix", "[ALL]:   " + logMessage);
          break;
        case INFO:
          Log.i("Belbelix", "[INFO]:  " + logMessage);
          break;
        case WARN:
          Log.w("Belbelix", "[WARN]:  " + logMessage);
          break;
        case ERROR:
          Log.e("Belbelix", "[ERROR]: " + logMessage);
          break;
      }
    }
  }

  void logToServer(Levels levels, String logMessage, Throwable throwable, String... extras) {
    try {
      String loggerLevel = DynamicConfiguration.getString(
              "general",
              DynamicConfiguration.Settings.logger);

      if (TextUtils.isEmpty(loggerLevel)) {
        loggerLevel = DynamicConfiguration.getDefaultString(
                DynamicConfiguration.Settings.logger);
      }

      Levels requestedLevel = null;
      try {
        // An unknown level means this event is not sent to the server.
        requestedLevel = Levels.valueOf(loggerLevel.toUpperCase());
      } catch (Exception e) {
        // Unknown level, nothing is sent to the server
      }

      if (requestedLevel != null && levels.compareTo(requestedLevel) >= 0) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("level", levels.toString());
        dataMap.put("message", logMessage);
        dataMap.put("stacktrace", Log.getStackTraceString(throwable));
        dataMap.put("timestamp", Long.toString(System.currentTimeMillis()));

        Belbelix belbelix = Belbelix.getInstance();
        if (belbelix != null) {
          dataMap.put("apiKey", belbelix.getApiKey());
          dataMap.put("sandbox", belbelix.isInSandbox() ? "TRUE" : "FALSE");
          dataMap.put("sdk", Belbelix.getSDKVersion());

          String placement = belbelix.getLatestInitPlacement();
          dataMap.put("placement", placement);

          DeviceInfo deviceInfo = belbelix.getDeviceInfo();
          if (deviceInfo != null) {
            dataMap.put("buildVersion", deviceInfo.getDeviceManufacturer());
            dataMap.put("deviceModel", deviceInfo.getDeviceModel());
            dataMap.put("platform", deviceInfo.getPlatform());
            dataMap.put("os", deviceInfo.getOSVersion());
            dataMap.put("package", deviceInfo.getPackageName());
            dataMap.put("appName", deviceInfo.getAppName());
            dataMap.put("appVersion", deviceInfo.getVersionName());
            dataMap.put("uuid", deviceInfo.getUUID());
            dataMap.put("carrier", deviceInfo.getCarrier());
            dataMap.put("language", deviceInfo.getLanguage());
            dataMap.put("mcc", deviceInfo.getMCC());
            dataMap.put("mnc", deviceInfo.getMNC());
            dataMap.put("connectionType", deviceInfo.getOpenRTBConnectionType());
            dataMap.put("orientation", deviceInfo.getOrientation());
            dataMap.put("simCountryIso", deviceInfo.getSimCountryIso());
          }
        }

        // extras are key/value pairs; a trailing single value is stored as "extra"
        if (extras != null) {
          // For example, extras {"a", "1", "b"} give a=1 and extra=b. Extra keys can overwrite the
          // standard fields set above.
          int length = extras.length;
          for (int i = 0; i < length; i += 2) {
            if (i + 1 < length) {
              dataMap.put(extras[i], extras[i + 1]);
            } else {
              dataMap.put("extra", extras[i]);
            }
          }
        }

        sendEventToServer(new JSONObject(dataMap));
      }
    } catch (Exception e) {
      // Passing a throwable to BelbelixLog here might infinite loop
      // because it may try to log the error to the server
      logToLogCat(Levels.INFO, "Could not propagate event to remote endpoint", e);
    }
  }

  void sendEventToServer(JSONObject event) {
    pendingEvents.add(event.toString());

    // Removing and reposting restarts the delay, so close events go out together. For example,
    // with 1000 ms, logs at 0, 400 and 900 ms flush once at about 1900 ms.
    handler.removeCallbacks(batchEvents);
    handler.postDelayed(batchEvents, timeout);
  }

  /**
   * Runs on the main looper and hands the network send to the executor.
   */
  static Runnable batchEvents = new Runnable() {
    @Override
    public void run() {
      executorService.submit(sendEvents);
    }
  };

  static Runnable sendEvents = new Runnable() {
    @Override
    public void run() {
      // Reposts only after a non-empty batch, so the chain stops once the queue stays empty.
      if (pendingEvents.size() > 0) {
        // Each pending entry is a JSON object, so joining them builds a JSON array. Joining and
        // clearing hold the list's lock, so an event logged meanwhile waits for the next batch.
        String batchEvents;
        synchronized (pendingEvents) {
          batchEvents = "[" + TextUtils.join(",", pendingEvents) + "]";
          pendingEvents.clear();
        }
        sendEventToServer(SERVER_LOGGER, batchEvents);

        // submit again after firing the first batch
        handler.postDelayed(BelbelixLogger.batchEvents, timeout);
      }
    }
  };

  static void sendEventToServer(String url, String event) {
    try {
      URL u = new URL(url);
      HttpURLConnection conn = (HttpURLConnection) u.openConnection();

      try {
        // Without a configured request timeout, the connection's own defaults apply.
        Integer timeout = DynamicConfiguration.getInt(
                "general",
                DynamicConfiguration.Settings.loggerReqTimeout);

        if (timeout != null) {
          conn.setConnectTimeout(timeout);
          conn.setReadTimeout(timeout);
        }

        // Send data
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        Writer writer = new OutputStreamWriter(conn.getOutputStream());
        writer.write(event);
        writer.flush();
        writer.close();

        // Read the response code to complete the request
        conn.getResponseCode();
      } catch (Exception e) {
        // The batch was already cleared before sending, so a failed send is not retried.
        return;
      } finally {
        // Also runs after the early return in the catch.
        conn.disconnect();
      }
    } catch (Exception e) {
      // Nothing we can do here
    }
  }
}
