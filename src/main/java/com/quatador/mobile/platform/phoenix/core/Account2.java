package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.platform.phoenix.core.AccountInfo;

import android.content.Context;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import privacy.PrivacyAccount;

/**
 * Interface for an accessor for information about a user's account
 */
public interface Account2 extends AccountInfo, PrivacyAccount {
    String getAccessToken();

    List<HttpCookie> getCookies();

    String getDisplayName();

    String getEmail();

    String getAvatarUrl();

    String getRefreshToken();

    /**
     * SsoManager blocks until one of this callback's methods is called before it continues.
     */
    @Deprecated
    void refreshLegacy(Context context, LegacySuccessCallback callback);


    /**
     * @return user ID
     */
    String getUserId();

    String getProfileId();

    String getUsername();

    boolean isActive();

    String getIdToken2();

    /**
     * Value as supplied by the implementation; no unit is fixed here.
     */
    long getTokenExpiry();

    void refresh(Context context, SuccessCallback successCallback);

    String getTcrumb();

    String getAccountId();

    /** The bearer header of the identity token, or null when there is none. */
    Map<String, String> getAuthHeadersOrNull();

    @Override
    default Map<String, String> getAuthenticationHeaders() {
        return getAuthHeadersOrNull();
    }
}
