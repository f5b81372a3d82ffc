/*
 * Follows AccountManager2's sign-in through PhoenixActivity. A SettingsActivity requests a login,
 * and the intent it starts builds a PhoenixActivity, which starts a sign-in activity for a result.
 * Each test delivers that outcome by hand: success after SignedInRider.signIn, or a cancel. A
 * third test checks the hint carried by a re-sign-in intent. Results are read from the account
 * manager's state and the login callback.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.app.Activity
import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.signin.SignInBundle
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.quatador.mobile.platform.phoenix.core.SignedInRider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding

@RunWith(RobolectricTestRunner::class)
class PhoenixActivityTest {
    @Before
    fun start() {
        // Before each test, the androidx startup provider is set up under the app's authority, and
        // then the PodcastServiceBinding is bound.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Returns the manager, the built PhoenixActivity, and a one-slot array the login callback
     * writes into, which stays null unless the callback stores a value.
     */
    private fun requestLogin(): Triple<AccountManager2, PhoenixActivity, Array<String?>> {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val accounts = AccountManager2.getInstance(host)
        val heard = arrayOfNulls<String>(1)
        accounts.requestLogin(host, { heard[0] = it }, null)
        val glue = shadowOf(host).nextStartedActivity
        return Triple(accounts, Robolectric.buildActivity(PhoenixActivity::class.java, glue).setup().get(), heard)
    }

    @Test
    fun finishedSignInIsPublishedAsALoginOfTheNewAccount() {
        val (accounts, phoenix, _) = requestLogin()
        val signIn = shadowOf(phoenix).nextStartedActivityForResult
        // The rider is signed in before the OK result is delivered; the login event checked below
        // names SignedInRider.NAME.
        SignedInRider.signIn(phoenix)
        shadowOf(phoenix).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())

        assertTrue(phoenix.isFinishing)
        assertEquals(AccountManager2.AccountEvent.Login(SignedInRider.NAME), accounts.getLoginEvents().value)
    }

    @Test
    fun cancelledSignInLeavesTheUserSignedOut() {
        val (accounts, phoenix, heard) = requestLogin()
        val signIn = shadowOf(phoenix).nextStartedActivityForResult
        // A cancel is delivered with no data Intent.
        shadowOf(phoenix).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)

        assertTrue(phoenix.isFinishing)
        // The callback slot stays null and the manager reports nobody logged in.
        assertNull(heard[0])
        assertFalse(accounts.isLoggedIn(phoenix))
    }

    @Test
    fun reSignInWithAnEmptyNameStartsSignInWithoutAHint() {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        AccountManager2.getInstance(host).reSignIn(host, "")
        val glue = shadowOf(host).nextStartedActivity
        // The !! requires the intent to carry extras even when no hint is among them.
        assertNull(SignInBundle.getLoginHint(glue.extras!!))
        val phoenix = Robolectric.buildActivity(PhoenixActivity::class.java, glue).setup().get()
        assertNotNull(shadowOf(phoenix).nextStartedActivityForResult)
    }
}
