/*
 * Follows the login row's sign-in chain with no account on the device. signIn on the settings
 * screen starts an activity, and each next screen is built from the intent its predecessor
 * recorded, ending at AuthWebViewActivity. build resolves the activity class named in an intent's
 * component and sets it up with that intent, because Robolectric only records the activities an
 * app starts. The test then compares the request's url extra with what the page's WebView loaded,
 * and the companion starts the sign-in test server once before the class's tests.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.StubServers

/** With no account on the device, the login row leads straight to the sign-in service's page. */
@RunWith(RobolectricTestRunner::class)
class SignInScreenJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Needs an explicit component: an intent without one fails on the !! before any activity is
     * built. The cast is unchecked because the class comes from a runtime name.
     */
    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun loginRowOpensTheSignInPageOfTheSignInService() {
        // Runs the App Startup initializers registered under this authority, which a real process
        // start would run through the manifest provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(context)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // What the login row calls while no one is signed in.
        AccountManager2.getInstance(settings).signIn(settings)
        val phoenix = build(shadowOf(settings).nextStartedActivity)
        // This hop is started for a result, so its intent is read from
        // nextStartedActivityForResult rather than nextStartedActivity.
        val auth = build(shadowOf(phoenix).nextStartedActivityForResult.intent)
        assertTrue(auth is AuthActivity)

        val request = shadowOf(auth).nextStartedActivityForResult.intent
        val page = build(request)
        assertTrue(page is AuthWebViewActivity)
        // Lets posted main-thread work run for one second of shadow time, so the page's load
        // happens before the WebView is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val loaded = shadowOf(page.findViewById<WebView>(ViewIds.webViewId)).lastLoadedUrl
        val url = request.getStringExtra("url")!!
        // The url is also the assertion message, so a failure prints the whole request.
        assertTrue(url, url.startsWith("https://api.login.portal.example/oauth2/request_auth?") && url.contains("client_id=bus-android") && url.contains("theme=light"))
        // One nonce: the one the id token is checked against.
        assertEquals(1, Uri.parse(url).getQueryParameters("nonce").size)
        // The page loads the request's url with one parameter appended, so a url ending in "?a=1"
        // becomes "?a=1&webview=1".
        assertEquals("$url&webview=1", loaded)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            StubServers.signinServer()
        }
    }
}
