/*
 * Account-manager authenticator that supports only adding accounts. addAccount asks the subclass's
 * signInBuilder for a sign-in intent marked as started from settings, and returns it under
 * KEY_INTENT for the caller to launch. getAuthToken returns null, and the other operations throw
 * UnsupportedOperationException. AuthenticatorBindingService exposes instances of it through its
 * binder.
 */
package com.quatador.mobile.platform.phoenix.core

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

abstract class SignInAccountAuthenticator(private val appContext: Context) : AbstractAccountAuthenticator(appContext) {
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String): Bundle {
        throw UnsupportedOperationException()
    }

    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?): Bundle {
        // The response, account type, features and options are ignored, so every add request leads
        // to the same settings sign-in flow.
        val signInMediator = signInBuilder.setSignInFromSettings().resolveIntent(appContext)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, signInMediator) }
    }

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle {
        throw UnsupportedOperationException()
    }

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? {
        return null
    }

    override fun getAuthTokenLabel(authTokenType: String?): String {
        throw UnsupportedOperationException()
    }

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle {
        throw UnsupportedOperationException()
    }

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle {
        throw UnsupportedOperationException()
    }

    /**
     * Read on each addAccount call; implementations provide the builder that produces the sign-in
     * intent.
     */
    abstract val signInBuilder: SignInIntentBuilder
}
