/*
 * Turns a JSON reply into an action and an optional path taken from its nested "response" object.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONException;
import org.json.JSONObject;

class ActionResponse {
    private String action;
    private String path;
    /**
     * Null input gives null; a missing "response" or "action" throws JSONException, and path stays
     * null without "responseData".
     */
    static ActionResponse parse(String json) throws JSONException {
        if (json == null) {
            return null;
        }

        JSONObject object = new JSONObject(json);
        object = object.getJSONObject("response");

        ActionResponse response = new ActionResponse();
        response.action = object.getString("action");

        if (object.has("responseData")) {
            response.path = object.getJSONObject("responseData").getString("path");
        }

        return response;
    }

    String getAction() {
        return this.action;
    }

    String getPath() {
        return this.path;
    }
}
