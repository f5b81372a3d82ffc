package com.quatador.mobile.platform.phoenix.core

import cookies.ConfigDatabase
import cookies.ConfigDatabaseFactory
import android.content.Context
import privacy.ConsentManager

/**
 * Current logged in account
 */
internal object CurrentAccount {

    /**
     * Created on the first set call. Until then, every privacyManager?. update is skipped.
     */
    private var privacyManager: ConfigDatabase? = null;

    // propagate current account to the consent manager
    private fun propagateAccount(context: Context, currentAccountUsername: String) {
        val consentManager = ConsentManager.getInstance(context)
        // A blank username clears the consent manager's account by passing null.
        if (currentAccountUsername.isBlank()) {
            // when there's no account logged in
            consentManager.setCurrentAccount(null)
        } else {
            // in regular cases, propagate current account credentials
            val authManager = AuthManager.getInstance(context)
            val accountSession = authManager.getAccountByUsername(currentAccountUsername)
            val accountCredentials = (authManager as AuthManager).getTrapController().getCredentials(accountSession)
            consentManager.setCurrentAccount(accountCredentials)
        }
    }

    // once current account is set, save the username and pass the account to listeners and the cookie provider
    private fun saveAccount(context: Context, currentAccountUsername: String) {
        // Read before the new name is stored, so listeners receive the old and new pair.
        val oldAccountUsername = get(context)
        // An unknown username stores nothing and notifies no one. propagateAccount has already run
        // by then.
        val accountSession = AuthManager.getInstance(context).getAccountByUsername(currentAccountUsername) ?: return
        AuthUtils.AppLockPrefs.putPackageString(context, "username", currentAccountUsername)
        AuthUtils.AppLockPrefs.putPhoenixString(context, "phnx_cached_username", currentAccountUsername)
        (accountSession as AccountSession).setLatestActiveTime(System.currentTimeMillis())

        if (oldAccountUsername != currentAccountUsername) {
            val accountUpdatedUserInfo = CurrentAccountUpdatedUserInfo(oldAccountUsername, currentAccountUsername)
            AccountUpdateNotifier.notifyAccountUpdated(accountUpdatedUserInfo)
        }

        if (PhoenixUtils.isYahooDomain(context)) {
            privacyManager?.updateYahooAccount(accountSession.getAccountId(), accountSession.getYahooCredential(), null)
            for (cookie in accountSession.cookies) {
                // Only the first cookie named "B" is forwarded.
                if ("B" == cookie.name) {
                     privacyManager?.updateBCookie(cookie, null)
                    break
                }
            }
        } else {
             privacyManager?.updateNonYahooAccount(accountSession.getAccountId(), accountSession.getCredential(), null)
        }
    }

    private fun clearAccount(context: Context) {
        val oldAccountUsername = get(context)
        // Only "username" is removed. "phnx_cached_username" stays.
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .edit()
                .remove("username")
                .apply()

        if (PhoenixUtils.isYahooDomain(context)) {
             privacyManager?.updateYahooAccount("", "", null)
        } else {
             privacyManager?.updateNonYahooAccount("", "", null)
        }

        // Listeners hear of the change only when an account was active before.
        if (!oldAccountUsername.isBlank()) {
            val accountUpdatedUserInfo = CurrentAccountUpdatedUserInfo(oldAccountUsername, "")
            AccountUpdateNotifier.notifyAccountUpdated(accountUpdatedUserInfo)
        }
    }

    /**
     * @return current logged in user name, returns empty string if no user logged in
     */
    @JvmStatic
    @Synchronized
    fun get(context: Context): String {
        // Returns "" also when the stored name no longer matches an account known to AuthManager.
        val currentActiveAccountUsername =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString("username", "") ?: ""
        // if no active account, return empty string
        return if (currentActiveAccountUsername.isBlank()) {
            ""
        } else if ((AuthManager.getInstance(context) as AuthManager).findAccountByUsername(currentActiveAccountUsername) == null){
            // if cannot find account in account db, return empty string
            ""
        } else {
            currentActiveAccountUsername
        }
    }

    /**
     * If [username] is blank, no active account will be set, otherwise,
     * the passed in account will be set as the current account.
     */
    @JvmStatic
    @Synchronized
    fun set(context: Context, username: String) {
        PhoenixUtils.Logger2.verbose("Phoenix-ACookie", "Propagate current account: $username to Privacy SDK")
        // The consent manager is updated first, even when saveAccount later returns early.
        propagateAccount(context, username)
        // Must exist before clearAccount or saveAccount, which both update it.
        if (privacyManager == null) {
            privacyManager = ConfigDatabaseFactory.create(context)
        }
        if (username.isBlank()) {
            clearAccount(context)
        } else {
            saveAccount(context, username)
        }
    }

}
