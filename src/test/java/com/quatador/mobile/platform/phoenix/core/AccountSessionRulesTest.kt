/*
 * Covers the rules of AccountSession and nearby account helpers, run with a plain Application so
 * the app's own application class is not used. session() initialises the session keys, registers a
 * fresh account in the platform AccountManager and wraps it in an AccountSession. The tests cover
 * token expiry timing, refresh failure and retry, dropping an account cache that cannot be
 * decrypted, current-account listeners, auto sign-in for a stored username that has no account,
 * and which account a notification action carries.
 */
package com.quatador.mobile.platform.phoenix.core

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSessionRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun session(): AccountSession {
        // Keys are initialised before the session is built, on every call.
        AccountSession.initKeys(context)
        val manager = AccountManager.get(context)
        val account = Account("rider@example.com", context.getString(res.R.string.phoenix_account_type_id))
        // The account is added with no password and no extras, so AccountSession has a registered
        // account to store its values on.
        manager.addAccountExplicitly(account, null, null)
        return AccountSession(manager, account)
    }

    @Test
    fun tokenIsRefreshedOnlyNearItsExpiry() {
        val account = session()
        // No expiry stored reads as 0: the token counts as expired.
        assertTrue(account.isTokenNearExpiry(context))

        // 3600 puts the expiry far enough ahead that the token is not near expiry, while -60 below
        // puts it in the past.
        account.setCredentialsExpiry("3600")
        assertFalse(account.isTokenNearExpiry(context))

        // Past the end of its lifetime the token is due again.
        account.setCredentialsExpiry("-60")
        assertTrue(account.isTokenNearExpiry(context))
    }

    @Test
    fun refreshOfAnInvalidDeviceSessionFailsWithoutTouchingTokens() {
        val account = session()
        account.setAccessToken("access-1")
        // The device session is marked invalid before the refresh, so the call fails before any
        // token changes.
        account.setDeviceSessionValid(false)
        val latch = CountDownLatch(1)
        // The value is written in the callback and read after await; the latch's countdown orders
        // the write before the read.
        var code = 0
        account.refreshToken(context, object : SuccessCallback {
            override fun onSuccess() {}

            override fun onError(error: Int) {
                code = error
                latch.countDown()
            }
        }, "test")

        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // The failure is reported as -21, and the access token is still access-1.
        assertEquals(-21, code)
        assertEquals("access-1", account.accessToken)
    }

    @Test
    fun aListenerMayRefreshAgainAfterARefreshFails() {
        val account = session()
        // A refresh just succeeded, so the next one is answered at once without the network.
        account.setAppTokenRefreshTime(System.currentTimeMillis())
        var retried = false
        // The listener goes straight into refreshCallbacks and calls refreshToken again from its
        // onError.
        account.refreshCallbacks.add(object : SuccessCallback {
            override fun onSuccess() {}

            override fun onError(error: Int) {
                account.refreshToken(context, object : SuccessCallback {
                    override fun onSuccess() {
                        retried = true
                    }

                    override fun onError(error: Int) {}
                }, "test")
            }
        })

        // failRefresh with -50 notifies the listeners. retried becomes true only if the nested
        // refresh, issued during that notification, is accepted and succeeds on the recent refresh
        // time.
        account.failRefresh(-50, "test", false)

        assertTrue(retried)
    }

    @Test
    fun accountCacheThatCannotBeDecryptedIsDropped() {
        // An empty cache string parses to no accounts.
        assertTrue(AccountListCache.parseAccounts("").isEmpty())

        val entry = JSONObject()
            .put("AccountGUID", "not-encrypted")
            .put("AccountIdToken", "not-encrypted")
            .put("AccountDeviceSecret", "not-encrypted")
            .put("AccountAutoLoggedIn", true)
        val cache = JSONObject().put("AccountList", JSONArray().put(entry)).toString()

        // An entry whose values cannot be decrypted drops out instead of producing an account.
        assertTrue(AccountListCache.parseAccounts(cache).isEmpty())
    }

    @Test
    fun aRegisteredListenerHearsTheNewCurrentAccount() {
        val heard = ArrayList<CurrentAccountUpdatedUserInfo>()
        // The listener is registered before sign-in so it hears the change. The expected info has
        // an empty first field and the rider's name second.
        AccountUpdateNotifier.addListener(object : ResultListener {
            override fun onResult(userInfo: CurrentAccountUpdatedUserInfo) { heard.add(userInfo) }
        })
        SignedInRider.signIn(context)
        assertEquals(listOf(CurrentAccountUpdatedUserInfo("", SignedInRider.NAME)), heard)
    }

    @Test
    fun storedUsernameOfARemovedAccountStartsNoSignInPrompt() {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString("username", "gone@example.com").commit()
        // autoSignInEnabled is shared state, so finally turns it off even if the call throws. The
        // test passes when startAutoSignIn returns without an exception.
        AutoSignInManager.autoSignInEnabled.set(true)
        try {
            AutoSignInManager.startAutoSignIn(context)
        } finally {
            AutoSignInManager.autoSignInEnabled.set(false)
        }
    }

    @Test
    fun yesOnTheEarlierOfTwoAccountsPromptsActsForThatAccount() {
        // Builds a notification payload whose alias and guid both equal the argument.
        fun prompt(guid: String) = AuthNotificationInfo.parseAuthInfo(
            """{"alert":"Sign in?","auth_info":{"path":"/p","yesv3":"/yes","nov3":"/no","alias":"$guid","guid":"$guid","statusPath":"/s","expiry_time":"2030-01-01T00:00:00Z"}}""")
        val first = NotificationIntentFactory.createActionPendingIntent(context, "com.yahoo.android.account.auth.yes", prompt("guid-a"))
        // A second pending intent for the same action with another guid must leave the extras of
        // the first one unchanged.
        NotificationIntentFactory.createActionPendingIntent(context, "com.yahoo.android.account.auth.yes", prompt("guid-b"))

        assertEquals("guid-a", shadowOf(first).savedIntent.getStringExtra("guid"))
    }
}
