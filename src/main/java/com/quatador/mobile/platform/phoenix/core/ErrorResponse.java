/*
 * Parses a JSON error body into an error code and an optional description. It returns null for
 * empty input, for malformed JSON, or when the "error" string is missing.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ErrorResponse {
  private String error;
  private String errorDescription;

  String getError() {
    return error;
  }

  static ErrorResponse fromJson(String json) {
    if (TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      JSONObject data = new JSONObject(json);
      ErrorResponse errorResponse = new ErrorResponse();
      errorResponse.error = data.getString("error");
      // optString gives "" rather than failing when the description is absent.
      errorResponse.errorDescription = data.optString("error_description");
      return errorResponse;
    } catch (JSONException e) {
      PhoenixUtils.Logger2.debug("ErrorResponse", "Parsing error response failed");
      return null;
    }
  }
}
