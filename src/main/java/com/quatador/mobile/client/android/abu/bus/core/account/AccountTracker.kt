package com.quatador.mobile.client.android.abu.bus.core.account

import analytics.Analytics2
import android.content.Context

/** Puts the sign-in state into the analytics parameters that the tracked web pages report with. */
object AccountTracker {
    fun track(context: Context) {
        val loggedIn = AccountManager2.getInstance(context).isLoggedIn(context)
        Analytics2.setParam("login_state", if (loggedIn) "1" else "0")
    }
}
