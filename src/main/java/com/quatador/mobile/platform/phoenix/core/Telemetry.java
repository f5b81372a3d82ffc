/*
 * Sends SDK analytics events through Analytics2 as standard, uncategorized events. Each log method
 * builds an InteractionEventBuilder with the SDK name and adds SDK version and OS params. The
 * static put* helpers add fields to a payload map, creating a new map when given null, so callers
 * must keep the returned map. logSampledEvent forwards only a random share of events to logEvent,
 * and ElapsedTimer measures durations.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.Utils;
import analytics.Analytics2;
import analytics.EventTrigger;
import analytics.EventType2;
import analytics.InteractionEventBuilder;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class Telemetry {
  /**
   * Volatile so that the unlocked null check in getInstance sees a fully built instance.
   */
  static volatile Telemetry instance;

  /**
   * Use this constructor internally
   */
  private Telemetry() {}

  /**
   * Creates singleton in a thread safe way
   */
  private static synchronized void createInstance() {
    // Checked again under the lock so that two threads racing past getInstance's check create only
    // one instance.
    if (instance == null) {
      instance = new Telemetry();
    }
  }

  /**
   * logSampledEvent draws its random number from the Random returned here.
   */
  Random createRandom() {
    return new Random();
  }

  static class ThemeMapper {

    /**
     * Unknown names map to "phnx_theme_unknown", while a null theme makes the String switch throw
     * NullPointerException.
     */
    static String toPhoenixTheme(String theme) {
      switch (theme) {
        case "device_dark": return "phnx_theme_device_dark";
        case "device_light": return "phnx_theme_device_light";
        case "dark": return "phnx_theme_force_dark";
        case "light": return "phnx_theme_force_light";
        default: return "phnx_theme_unknown";
      }
    }
  }

  static Map<String, Object> putOrigin(Map<String, Object> payload, String value) {
    if (payload != null) {
      payload.put("p_e_origin", value);
    } else {
      payload = new HashMap<>();
      payload.put("p_e_origin", value);
    }
    return payload;
  }

  /**
   * A null, blank or null-text link returns the payload untouched, which may still be null.
   * Otherwise the path, the host and the base URI with query and fragment removed are stored.
   */
  static Map<String, Object> putUriParts(Map<String, Object> payload, String link) {
    if (!app.util2.Utils.isNullOrBlankOrNullText(link)) {
      Uri uri = Uri.parse(link);
      if (payload != null) {
        payload.put("p_path", uri.getPath());
        payload.put("p_host", uri.getHost());
        payload.put("_w", buildBaseUri(uri));
      } else {
        payload = new HashMap<>();
        payload.put("p_path", uri.getPath());
        payload.put("p_host", uri.getHost());
        payload.put("_w", buildBaseUri(uri));
      }
    }
    return payload;
  }

  /**
   * A missing language falls back to "en" and a missing country to "US". For example, a default
   * locale with language "fr" and no country yields "fr-US".
   */
  static Map<String, Object> putLocale(Map<String, Object> payload) {
    Locale systemLocale = Locale.getDefault();
    String language = systemLocale.getLanguage();
    if (TextUtils.isEmpty(language)) {
      language = Locale.ENGLISH.toString();
    }
    String country = systemLocale.getCountry();
    if (TextUtils.isEmpty(country)) {
      country = Locale.US.getCountry();
    }

    String localeString = language + "-" + country;
    if (payload != null) {
      payload.put("locale", localeString);
    } else {
      payload = new HashMap<>();
      payload.put("locale", localeString);
    }
    return payload;
  }

  static Map<String, Object> putFlowType(Map<String, Object> payload, String flowType) {
    if (payload != null) {
      payload.put("p_flow_type", flowType);
    } else {
      payload = new HashMap<>();
      payload.put("p_flow_type", flowType);
    }
    return payload;
  }

  /**
   * Creates the instance lazily; only the first caller takes the synchronized path.
   */
  public static Telemetry getInstance() {
    if (instance == null) {
      createInstance();
    }
    return instance;
  }

  /**
   * Uses elapsedRealtime, which keeps counting through deep sleep. getElapsedTime is 0 until stop
   * has been called.
   */
  static class ElapsedTimer {
    private String name;
    private long startTime;
    private long elapsedTime;

    ElapsedTimer(String name) {
      this.name = name;
    }

    String getName() {
      return name;
    }

    void start() {
      startTime = SystemClock.elapsedRealtime();
    }

    long getElapsedTime() {
      return elapsedTime;
    }

    void stop() {
      long endTime = SystemClock.elapsedRealtime();
      elapsedTime = endTime - startTime;
    }
  }

  /**
   * Keeps only the scheme, authority and path, so query parameters and fragments never reach the
   * "_w" field.
   */
  static String buildBaseUri(Uri uri) {
    Uri.Builder uriBuilder = new Uri.Builder();
    uriBuilder.scheme(uri.getScheme());
    uriBuilder.authority(uri.getAuthority());
    uriBuilder.path(uri.getPath());
    return uriBuilder.build().toString();
  }

  /**
   * Builds a fresh param map, so the caller supplies no map and none is changed.
   */
  void logError(String type, int errorCode, String message) {
    // Create InteractionEventBuilder instance
    InteractionEventBuilder eventBuilder = InteractionEventBuilder.create();
    eventBuilder.withSdkName("p_android");

    // Create custom param hashmap
    Map<String, Object> customParams = new HashMap<>();
    customParams.put("sdk_ver", "8.40.0");
    customParams.put("p_os", "p_android");
    customParams.put("error_code", errorCode);
    customParams.put("p_e_msg", message);
    eventBuilder.withCustomParams(customParams);

    // Log using logger
    Analytics2.trackEvent(type, EventType2.STANDARD, EventTrigger.UNCATEGORIZED, eventBuilder);
  }

  /**
   * Writes the standard keys into the caller's map, overwriting any entries with the same names.
   */
  void logErrorWithParams(String type, int errorCode, String message, Map<String, Object> params) {
    // Create InteractionEventBuilder instance
    InteractionEventBuilder eventBuilder = InteractionEventBuilder.create();
    eventBuilder.withSdkName("p_android");

    // Add custom params
    params.put("sdk_ver", "8.40.0");
    params.put("p_os", "p_android");
    params.put("error_code", errorCode);
    params.put("p_e_msg", message);
    eventBuilder.withCustomParams(params);

    // Log using logger
    Analytics2.trackEvent(type, EventType2.STANDARD, EventTrigger.UNCATEGORIZED, eventBuilder);

  }

  void logMessage(String type, String message) {
    // Create InteractionEventBuilder instance
    InteractionEventBuilder eventBuilder = InteractionEventBuilder.create();
    eventBuilder.withSdkName("p_android");

    Map<String, Object> customParams = new HashMap<>();
    customParams.put("sdk_ver", "8.40.0");
    customParams.put("p_os", "p_android");
    customParams.put("p_e_msg", message);
    eventBuilder.withCustomParams(customParams);

    Analytics2.trackEvent(type, EventType2.STANDARD, EventTrigger.UNCATEGORIZED, eventBuilder);

  }

  /**
   * A null map is replaced with a new one; otherwise the caller's map gets the version and OS keys
   * added.
   */
  void logEvent(String type, Map<String, Object> params) {
    InteractionEventBuilder eventBuilder = InteractionEventBuilder.create();
    eventBuilder.withSdkName("p_android");

    if (params == null) {
      params = new HashMap<>();
    }
    params.put("sdk_ver", "8.40.0");
    params.put("p_os", "p_android");
    eventBuilder.withCustomParams(params);

    Analytics2.trackEvent(type, EventType2.STANDARD, EventTrigger.UNCATEGORIZED, eventBuilder);
  }

  /**
   * nextInt(100) returns 0 to 99, and the event is logged when the percentage is greater. A value
   * of 25 logs for 25 of the 100 outcomes, and 100 always logs.
   */
  void logSampledEvent(String type, Map<String, Object> data, int samplingPercentage) {
    if (samplingPercentage < 1 || samplingPercentage > 100) {
      throw new IllegalArgumentException("Sampling percentage must be between 1 and 100, inclusive");
    }

    int randomNumber = createRandom().nextInt(100);
    if (samplingPercentage > randomNumber) {
      logEvent(type, data);
    }
  }
}
