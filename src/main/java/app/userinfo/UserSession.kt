/*
 * Declares operations for identifying the current user and driving the session lifecycle, with
 * getUserInfo returning the Embrace UserInfo payload.
 */
package app.userinfo

import io.embrace.android.embracesdk.internal.payload.UserInfo

interface UserSession {
    fun setUserId(userId: String)

    fun setEmail(email: String)

    fun setUsername(username: String)

    fun clearUser()

    fun setPlanName(planName: String)

    fun resetSession()

    fun getUserInfo(): UserInfo

    fun setAccountId(accountId: String)

    fun startSession()

    fun endSession()

    fun flushSession()

    fun syncSession()

    fun registerCallback(callback: () -> Unit)

    fun refreshSession()
}
