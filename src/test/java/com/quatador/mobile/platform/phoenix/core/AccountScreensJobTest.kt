/*
 * Runs the account screens end to end against local stub servers. The class setup starts a privacy
 * server script, points the privacy.server.url property at the address it returns, and starts the
 * sign-in stub. Before each test the androidx startup provider runs and the media service is
 * bound. Each test then signs a rider in and follows intents screen by screen, building whatever
 * activity the previous screen started. The tests cover signing in again from account info after
 * the device session ends, the account picker reached from settings, an account trap opened from a
 * browser link, a trap with no URL, and a registration screen recreated before the phone selector
 * returned.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import podcast2.PodcastServiceBinding
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class AccountScreensJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        // The startup provider is set up by hand under the app's authority, so the initializers
        // the manifest declares run before each test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(context)
    }

    private fun settings(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun accountInfoOfAnAccountWhoseSessionEndedAsksToSignInAgainWithItsName() {
        SignedInRider.signIn(context, "t-1")
        // The intent manage accounts and the switcher build for an account's info.
        val screen = Robolectric.buildActivity(AccountInfoActivity::class.java, AccountInfoIntentBuilder(SignedInRider.NAME).build(context)).setup()
        val info = screen.get()
        assertEquals(SignedInRider.NAME, info.findViewById<TextView>(ViewIds.accountUsername).text.toString())

        // The user info fetch the screen starts renews the session; it ends after that.
        StubServers.waitFor("the fetched name") { info.findViewById<TextView>(ViewIds.accountName).text.toString() == "Rosa Rider" }
        // Back on the screen after the device session ended.
        (AuthManager.getInstance(context).getAccountByUsername(SignedInRider.NAME) as AccountSession).setDeviceSessionValid(false)
        // Pausing, stopping and restarting replays a return to the screen, which is when it finds
        // the ended session and shows the sign-in-again dialog.
        screen.pause().stop().restart()
        // Taking the last shown dialog that has the primary button clicks the most recent prompt,
        // even if earlier dialogs are still recorded.
        ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<Button>(res.R.id.phoenixPrimaryButton) }.last().performClick()
        val signIn = shadowOf(info).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, signIn.component?.className)
        // The custom query parameters travel as one serializable map extra, and login_hint must
        // carry the account name.
        val query = signIn.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams") as Map<*, *>
        assertEquals(SignedInRider.NAME, query["login_hint"])
        // The info screen finishes itself once sign-in has been started.
        assertTrue(info.isFinishing)
    }

    @Test
    fun loginRowWithAnAccountOnTheDeviceOpensThePickerListingIt() {
        // The rider's account stays on the device, but no account is the app's current one.
        SignedInRider.signIn(context, "t-1")
        // The empty name clears the current account while the account itself stays on the device.
        CurrentAccount.set(context, "")
        val settings = settings()
        AccountManager2.getInstance(settings).signIn(settings)
        // Settings starts one screen, which starts the picker for a result; both are built in
        // turn, and the picker comes from the inner result's intent.
        val picker = build(shadowOf(build(shadowOf(settings).nextStartedActivity)).nextStartedActivityForResult.intent)
        assertTrue(picker is AccountPickerActivity)
        val list = picker.findViewById<RecyclerView>(ViewIds.accountList)
        // A RecyclerView has no row children until it is measured and laid out; the 1080 by 1920
        // bounds let its rows be read as children.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<ViewGroup>()
        val texts = rows.flatMap { row -> (listOf(ViewIds.nameText, ViewIds.emailText)).mapNotNull { row.findViewById<TextView>(it)?.text?.toString() } }
        // Name then email is read for each row, in row order, so the expected list is the display
        // name followed by the account name.
        assertEquals(listOf("Rider One", SignedInRider.NAME), texts)
    }

    @Test
    fun accountLinkOfAPageOpensTheTrapHeldForTheAccount() {
        SignedInRider.signIn(context, "t-1")
        val account = AuthManager.getInstance(context).getAccountByUsername(SignedInRider.NAME) as AccountSession
        account.setIdentityExpiryTime("86400")
        // As the traps fetch leaves it: one account trap, checked again in an hour.
        account.setAccountTraps(FidoTrapPolicy.parse("""{"traps":[{"type":"phoneVerification","url":"https://login.portal.example/account/phone"}]}"""))

        val settings = settings()
        BrowserActivity.openCustomTitle(settings, url = "https://bus.example/news")
        val browser = build(shadowOf(settings).nextStartedActivity)
        val page = webView(browser.window.decorView)!!
        // The link is built from the appScheme string with the host account, so it matches
        // whatever scheme the build declares.
        val link = Uri.parse(context.getString(app.resources2.R.string.appScheme) + "://account")
        // The browser's WebViewClient is called directly with a hand-made main-frame GET request
        // that has a gesture, as a tapped link would produce.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        val trap = build(shadowOf(browser).nextStartedActivity)
        assertTrue(trap is TrapActivity)
        val trapView = trap.findViewById<WebView>(ViewIds.webViewId)
        StubServers.waitFor("the trap page") { shadowOf(trapView).lastLoadedUrl != null }
        // The loaded URL is the failure message; the trap's URL must come back with a query string
        // added.
        assertTrue(shadowOf(trapView).lastLoadedUrl, shadowOf(trapView).lastLoadedUrl.startsWith("https://login.portal.example/account/phone?"))
        // Opening the trap consumes it, so the account holds no traps afterwards.
        assertEquals(null, account.accountTraps)
    }

    @Test
    fun accountTrapOpenedWithoutAUrlClosesAtOnce() {
        SignedInRider.signIn(context, "t-1")
        // The trap type is account and no URL is set on the builder.
        val intent = TrapActivity.TrapIntentBuilder().setUserName(SignedInRider.NAME).setTrapType("account").createIntent(context)
        val trap = Robolectric.buildActivity(TrapActivity::class.java, intent).setup().get()
        assertTrue(trap.isFinishing)
    }

    @Test
    fun phoneChosenAfterTheRegistrationScreenWasRecreatedStartsTheSignUp() {
        val first = Robolectric.buildActivity(ProgressiveRegActivity::class.java).create()
        // Saving state from a first instance that was only created, then creating a second
        // instance from that state, reproduces recreation by the system.
        val state = android.os.Bundle().also { first.saveInstanceState(it) }
        val again = Robolectric.buildActivity(ProgressiveRegActivity::class.java).create(state).get()

        // What the phone selector opened before the recreation returns.
        again.onActivityResult(2777, Activity.RESULT_OK, Intent())

        val signUp = shadowOf(again).nextStartedActivityForResult
        // The recreated screen must start AuthActivity for a result under request code 9004.
        assertEquals(9004, signUp.requestCode)
        assertEquals(AuthActivity::class.java.name, signUp.intent.component?.className)
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree has none.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // The property is set before any test builds a screen, so privacy requests go to the
            // stub script.
            System.setProperty("privacy.server.url", StubServers.start("privacy_server.py"))
            StubServers.signinServer()
        }
    }
}
