/*
 * Chooses the current account when an account sign-on flow finishes, then hands every received
 * action to AccountManager2.onSsoAction, so the switch is already done when that handler runs.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the Phoenix account broadcasts and forwards every action to [AccountManager2].
 */
class AccountBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.quatador.mobile.phoenix.accounts.sso.started",
            "com.quatador.mobile.phoenix.account.set.changed" -> {
                // No account switch for these actions
            }

            "com.quatador.mobile.phoenix.accounts.sso.finished" -> {
                AccountManager2.getInstance(context).run {
                    if (accounts.isEmpty()) {
                        switchAccount(context, null)
                    } else {
                        // Keeps the current account if it is still active, or else takes the first
                        // active account; if none is active, null is passed, as in the empty case.
                        switchAccount(context, (getCurrentAccount(context)?.takeIf { it.isActive() }
                            ?: accounts.firstOrNull { it.isActive() }))
                    }
                }
            }
        }

        // Runs for every action, matched or not; a null action becomes an empty string.
        AccountManager2.getInstance(context).onSsoAction(intent.action ?: "")
    }
}
