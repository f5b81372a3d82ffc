package com.quatador.mobile.platform.phoenix.core

import android.accounts.Account
import android.content.Context

/** Leaves the account store as a finished sign-in does: the rider's account, made current. */
object SignedInRider {
    const val NAME = "rider@example.com"

    fun signIn(context: Context) {
        AccountSession.initKeys(context)
        val manager = (AuthManager.getInstance(context) as AuthManager).accountManager
        val account = Account(NAME, context.getString(res.R.string.phoenix_account_type_id))
        manager.addAccountExplicitly(account, null, null)
        val session = AccountSession(manager, account)
        session.setUsername(NAME)
        session.setGuid("rider-guid")
        session.setFullName("Rider One")
        session.setAccessToken("access-1")
        session.setAppEnabled(true)
        session.setIdentityCookies("""[{"name":"T","value":"z=1","domain":".portal.example"}]""")
        CurrentAccount.set(context, NAME)
    }
}
