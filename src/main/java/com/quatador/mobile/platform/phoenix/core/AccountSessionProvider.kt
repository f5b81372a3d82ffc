package com.quatador.mobile.platform.phoenix.core

import android.content.Context

/**
 * The account authenticator that AuthenticatorService hands to the system: adding an account from
 * the device settings opens the sign-in flow.
 */
class AccountSessionProvider(context: Context) : SignInAccountAuthenticator(context) {
    override val signInBuilder: SignInIntentBuilder
        get() = SignInIntentBuilder()
}
