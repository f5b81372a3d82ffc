/*
 * Builds the Embrace user info from stored preferences inside a tracing section that closes even
 * when reading fails. Tags combine input tags and segments, then payer and first_day are set from
 * current account state, overriding stale copies.
 */
package app.userinfo

import io.embrace.android.embracesdk.internal.payload.UserInfo
import preferences.UserPreferences
import tracing.Tracer

fun UserPreferences.toUserInfo(): UserInfo {
    Tracer.beginSection("load-user-info-from-pref")
    try {

        val userId = userId
        val email = loginEmail
        val username = name

        // A set drops duplicates shared by input tags and segments.
        val finalTags = HashSet<String>()

        inputTags?.also {
            finalTags.addAll(it)
        }

        segments?.also {
            finalTags.addAll(it)
        }

        // Toggle payer status
        finalTags.remove("payer")
        if (isSubscriberOrFreeFullAccessOrHasCurrentBalance) {
            finalTags.add("payer")
        }

        // Toggle first day status
        finalTags.remove("first_day")
        if (isNew) {
            finalTags.add("first_day")
        }

        return UserInfo(userId, username, email, finalTags)
    } finally {
        Tracer.endSection()
    }
}
