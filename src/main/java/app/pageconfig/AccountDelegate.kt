package app.pageconfig

import android.content.Context

/**
 * Starts the host app's sign-in.
 */
interface AccountDelegate {
    fun signIn(context: Context)

    fun getSignInIntent(context: Context) = signIn(context)
}

typealias SignInNavigator = AccountDelegate
