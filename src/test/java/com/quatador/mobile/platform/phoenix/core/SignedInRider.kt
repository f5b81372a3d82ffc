package com.quatador.mobile.platform.phoenix.core

import android.accounts.Account
import android.content.Context

/** Leaves the account store as a finished sign-in does: the rider's account, made current, with the tokens the sign-in stand-in (stubs/data/signin.json) knows it by. */
object SignedInRider {
    const val NAME = "rider@example.com"

    /** A [cookie] names the session cookies (T, Y) that servers know the rider by, with credentials a day ahead. */
    fun signIn(context: Context, cookie: String? = null) {
        AccountSession.initKeys(context)
        val manager = (AuthManager.getInstance(context) as AuthManager).accountManager
        val account = Account(NAME, context.getString(res.R.string.phoenix_account_type_id))
        // The library's singletons outlive a test: drop what an earlier test left on the account.
        manager.removeAccountExplicitly(account)
        manager.addAccountExplicitly(account, null, null)
        val session = AccountSession(manager, account)
        session.setUsername(NAME)
        session.setGuid("rider-guid")
        session.setFullName("Rider One")
        session.setAccessToken("access-1")
        session.setIdToken("id-rider-1")
        session.setDeviceSecret("ds-rider-1")
        session.setAppEnabled(true)
        session.setDeviceSessionValid(true)
        session.setIdentityCookies("""[{"name":"T","value":"z=1","domain":".portal.example"}]""")
        cookie?.let {
            session.setCookies("""[{"name":"Y","value":"y-$it","domain":".portal.example"},{"name":"T","value":"$it","domain":".portal.example"}]""")
            session.setCredentialsExpiry("86400")
        }
        CurrentAccount.set(context, NAME)
    }

    const val SECOND = "second@example.com"

    /** Adds the stand-in's second rider beside the first, signed in but not the current account; as the library does, its device secret becomes every account's. */
    fun addSecond(context: Context) {
        val manager = (AuthManager.getInstance(context) as AuthManager).accountManager
        val account = Account(SECOND, context.getString(res.R.string.phoenix_account_type_id))
        manager.removeAccountExplicitly(account)
        manager.addAccountExplicitly(account, null, null)
        AccountSession(manager, account).apply {
            setUsername(SECOND)
            setGuid("second-guid")
            setFullName("Sam Second")
            setAccessToken("access-2")
            setIdToken("id-second-1")
            (AuthManager.getInstance(context) as AuthManager).setDeviceSecret(this, "ds-second-1")
            setAppEnabled(true)
            setDeviceSessionValid(true)
        }
    }
}
