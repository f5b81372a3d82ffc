package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.util2.MainThreadRunner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class contains logic for the Auto-Sign-In feature. If auto sign-in is enabled and no user is current,
 * the most recently active account is set as the current user, and a sign in prompt may appear for it
 * after a delay obtained from the remote config.
 */
internal object AutoSignInManager {

    /**
     * Starts false. It is set only after auto sign-in has chosen a current account, and
     * startAutoSignIn reads it.
     */
    var autoSignInEnabled = AtomicBoolean(false)

    /**
     * This method checks if an user is logged in or no, if the the app have auto sign in enabled or no
     * @param context
     * @param showSignInPrompt whether to show the sign in prompt for the account that was set as current
     */
    @JvmStatic
    fun signInAutomatically(context: Context, showSignInPrompt: Boolean) {
       val currentUsername = AccountUtils.getCurrentUsername(context)
        // Acts only when the resource flag is on and no user is current. An existing current user
        // is never replaced.
        if (isAutoSignInEnabled(context) && TextUtils.isEmpty(currentUsername)) {
            val authManager = AuthManager.getInstance(context) as AuthManager
            val topMostAccount = authManager.allAccounts
                    .toList()
                    .filter { account -> account.isActive }
                    .sortedWith(compareBy({ -(it as AccountSession).latestActiveTime }, { it.displayName }))
                    .firstOrNull()

            topMostAccount?.let {
                AccountUtils.setCurrentUsername(context, it.username)
                Telemetry.getInstance().logEvent("phnx_auto_sign_in_current_account_set", null)
                autoSignInEnabled.set(isAutoSignInEnabled(context))

                if (showSignInPrompt) {
                    maybeShowSignInDialogForAccount(context, it)
                }
            }
        }
    }

    @JvmStatic
    fun maybeShowSignInDialogForAccount(context: Context, account: Account2) {
        val authManager = AuthManager.getInstance(context) as AuthManager
        val currentTopActivity = authManager.activityTracker.activity

        // Check if the current activity is in the foreground or no.
        currentTopActivity?.let {
            // No prompt on the app lock screen, on an activity started with DEFER_SIGNIN_PROMPT,
            // or while the app is in the background.
            if (isSignInPromptAllowed(it) && authManager.appLifecycleManager.isResumed) {
                showSignInDialog(it, account)
            }
        }
    }

    /**
     * Gets if auto-sign-in is enabled
     * @return true if auto-signin is enabled
     */
    @JvmStatic
    private fun isAutoSignInEnabled(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.oath_enable_auto_sign_in)
    }

    /**
     * Check if the last activity is an App Lock screen or was started with the DEFER flag.
     * @return true if auto-signin prompt is allowed when this activity reclaim the foreground focus.
     */
    private fun isSignInPromptAllowed(activity: Activity): Boolean {
        return activity !is AppLockActivity && !activity.intent.getBooleanExtra("DEFER_SIGNIN_PROMPT", false)
    }

    @JvmStatic
    fun showSignInDialog(currentTopActivity: Activity, account: Account2) {
        val signInDialogFragment = AutoSignInDialogFragment()
        val bundle = Bundle()
        bundle.putString("displayUsername", account.username)
        bundle.putString("displayImageUri", account.avatarUrl)
        signInDialogFragment.arguments = bundle
        try {
            val fm = (currentTopActivity as FragmentActivity).supportFragmentManager
            signInDialogFragment.showDelayed(fm, "AutoSignInDialogFragment", RemoteConfig.getInstance(currentTopActivity).autoSignInDialogDisplayMillis)
        } catch (e: ClassCastException) {
            Telemetry.getInstance().logEvent("phnx_auto_sign_in_class_cast_error", null)
        }
    }

    fun startAutoSignIn(mAppContext: Context) {
        if (autoSignInEnabled.get()) {
            val username = AccountUtils.getStoredUsername(mAppContext)
            if (!TextUtils.isEmpty(username)) {
                val authManager = AuthManager.getInstance(mAppContext)
                val account = authManager.getAccountByUsername(username)
                // Posted to the main thread because showing the dialog touches UI.
                account?.let { MainThreadRunner.run { maybeShowSignInDialogForAccount(mAppContext, it) } }
            }
        }
    }
}
