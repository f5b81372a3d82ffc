/*
 * Reads the current username, resolves it to a session through AuthManager and asks the trap
 * controller for the first trap. A missing step at any point yields null instead of an intent.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * The trap due for the current account, if any, as the intent that opens its screen.
 */
class AccountTrap private constructor() {
    fun buildIntent(context: Context): Intent? {
        val username = CurrentAccount.get(context)
        // A blank username means no account is current.
        if (username.isBlank()) {
            return null
        }
        val authManager = AuthManager.getInstance(context) as AuthManager
        val account = authManager.getAccountByUsername(username) as? AccountSession ?: return null
        val trapManager = authManager.getTrapController()
        val info = trapManager.getFirstTrap(account) ?: return null
        return trapManager.buildTrapIntent(context, account, info)
    }

    companion object {
        /**
         * The activity is not used; every call gives a fresh instance.
         */
        @JvmStatic
        fun forActivity(activity: Activity): AccountTrap = AccountTrap()
    }
}
