/*
 * Maps the preference server's error codes, which arrive as strings, to enum values with the title
 * and description string resources to show. Codes without their own texts use the generic pair.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import androidx.annotation.StringRes
import com.quatador.mobile.client.android.abu.bus.R
import com.google.gson.annotations.SerializedName

enum class ErrorCode(
    val code: Int,
    @StringRes val errorTitleRes: Int = R.string.PRFERR_TITLE,
    @StringRes val errorDescriptionRes: Int = R.string.PRFERR_DESCRIPTION,
) {
    @SerializedName("0") Unspecified(0),
    @SerializedName("1") ParseFail(1),
    @SerializedName("401") AuthInternalFailure(401, R.string.PRFERR_AUTH_TITLE, R.string.PRFERR_AUTH_DESCRIPTION),
    @SerializedName("402") CookieInvalid(402, R.string.PRFERR_AUTH_TITLE, R.string.PRFERR_AUTH_DESCRIPTION),
    @SerializedName("403") CannotGetCrumbFromCookie(403, R.string.PRFERR_AUTH_TITLE, R.string.PRFERR_AUTH_DESCRIPTION),
    @SerializedName("404") CrumbInvalid(404),
    @SerializedName("405") RouteGroupNotFound(405),
    @SerializedName("406") RouteNotFound(406),
    @SerializedName("407") OverLimit(407, R.string.PRFERR_OVER_LIMIT_TITLE, R.string.PRFERR_OVER_LIMIT_DESCRIPTION);

    /**
     * The three auth failure codes also share the auth title and description.
     */
    val isAuthFail: Boolean
        get() = this == AuthInternalFailure || this == CookieInvalid || this == CannotGetCrumbFromCookie

    val isOverLimit: Boolean
        get() = this == OverLimit

    /**
     * Only codes other than Unspecified, the three auth failures and OverLimit show their number:
     * RouteNotFound shows 406, CookieInvalid shows none.
     */
    val shouldDisplayErrorCode: Boolean
        get() = this != Unspecified && !isAuthFail && !isOverLimit
}
