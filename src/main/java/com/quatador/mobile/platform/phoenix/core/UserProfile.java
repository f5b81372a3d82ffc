package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user info the identity server returns: the standard OpenID claims (sub, name, given_name,
 * family_name, nickname, email, picture) plus the brand and the verified emails and phone numbers.
 */
class UserProfile {
    private final JSONObject json;

    private UserProfile(JSONObject json) {
        this.json = json;
    }

    static UserProfile parse(String jsonText) throws JSONException {
        return new UserProfile(new JSONObject(jsonText));
    }

    String getSubjectId() {
        return json.optString("sub", null);
    }

    String getName() {
        return json.optString("name", null);
    }

    String getGivenName() {
        return json.optString("given_name", null);
    }

    String getFamilyName() {
        return json.optString("family_name", null);
    }

    String getNickname() {
        return json.optString("nickname", null);
    }

    String getBrand() {
        return json.optString("brand", null);
    }

    String getEmail() {
        return json.optString("email", null);
    }

    String getImageUrl() {
        return json.optString("picture", null);
    }

    List<String> getVerifiedEmails() {
        return strings("verified_emails");
    }

    List<String> getVerifiedPhoneNumbers() {
        return strings("verified_phone_numbers");
    }

    private List<String> strings(String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        }
        return values;
    }
}
