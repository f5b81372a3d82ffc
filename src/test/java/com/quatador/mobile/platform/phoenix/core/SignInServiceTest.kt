/*
 * Drives the account library against the sign-in test server through the app's own entry points:
 * the cookie header request, the settings screen's management and terms rows, and the dashboard.
 * Each account test seeds a signed-in rider with SignedInRider, builds each next screen from the
 * intent its predecessor recorded, and polls StubServers.waitFor until the asynchronous result
 * appears. @Before runs the App Startup initializers and binds the podcast service before every
 * test. @After removes both riders' accounts, and the companion starts the server once per class.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.core.account.CookieStoreProvider
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers

/** The account library's calls to the sign-in service, answered by its stand-in, as the app's requests and screens make them. */
@RunWith(RobolectricTestRunner::class)
class SignInServiceTest {
    /**
     * An empty rule launches nothing itself; the terms test opens its own activity through
     * ActivityScenario, and the rule then finds that activity's Compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun bind() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        podcast2.PodcastServiceBinding.bind(app)
    }

    /** The account store outlives the test (the library's singletons keep it): the next start must not refresh this rider. */
    @After
    fun forgetRider() {
        // getInstance returns a wider type, so the cast is what exposes accountManager. Both names
        // are removed whether or not the test added them.
        val manager = (AuthManager.getInstance(app) as AuthManager).accountManager
        manager.removeAccountExplicitly(android.accounts.Account(SignedInRider.NAME, app.getString(res.R.string.phoenix_account_type_id)))
        manager.removeAccountExplicitly(android.accounts.Account(SignedInRider.SECOND, app.getString(res.R.string.phoenix_account_type_id)))
    }

    /**
     * Collects text depth first, and Buttons count too because they extend TextView. Any other
     * leaf view adds nothing: a group holding a TextView "A" and an ImageView yields ["A"].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Seeds without a cookie, so no session cookies or credentials expiry are stored. It returns
     * the current account, cast to AccountSession, for the test to inspect.
     */
    private fun rider(): AccountSession {
        SignedInRider.signIn(app)
        return AccountManager2.getInstance(app).getCurrentAccount(app) as AccountSession
    }

    @Test
    fun staleSignInIsRefreshedBeforeTheAppsRequestGoesOut() {
        val rider = rider()
        // This is the precondition the refresh must clear; if the seeded account were not stale,
        // the test would prove nothing.
        assertTrue(AccountManager2.getInstance(app).isCookieStale)

        // What the app's cookie interceptor asks for each request.
        val header = CookieStoreProvider.getCookieHeader()

        assertTrue(header, header.contains("T=widget-rider"))
        assertNotEquals("access-1", rider.accessToken)
        // tokenExpiry is in epoch seconds, hence the millisecond clock divided by 1000. An expiry
        // one hour ahead gives 3600 at once and stays above 3500 unless the test takes more than
        // 100 seconds.
        val left = rider.tokenExpiry - System.currentTimeMillis() / 1000
        assertTrue("$left", left in 3500..3600)
        assertFalse(AccountManager2.getInstance(app).isCookieStale)
    }

    /** Asks for the cookie header as the app's requests do; returns the refresh failure it reports, if any. */
    private fun cookieHeaderFailure(): String? {
        // Set from the callback. If handle is not called before getCookieHeader returns, the
        // result is null.
        var failure: Exception? = null
        CookieStoreProvider.getCookieHeader(object : CookieStoreProvider.ErrorCallback {
            override fun handle(e: Exception) {
                failure = e
            }
        })
        return failure?.message
    }

    /** The app's own requests also refresh a stale rider, and a call that joins their refresh reports no failure: asks until one reports it. */
    private fun firstFailure(): String? {
        var failure: String? = null
        // Each poll issues a fresh header request, because a request that joins another's refresh
        // comes back with no failure.
        StubServers.waitFor("a refresh failure") { failure = cookieHeaderFailure(); failure != null }
        return failure
    }

    @Test
    fun unreachableServiceKeepsTheRiderSignedInButARefusedRefreshSignsItOut() {
        val service = System.getProperty("bus.signin.url")
        // Binds any free port and closes it at once, so connections to that port are most likely
        // refused.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // Closed before the rider signs in, so no refresh of it reaches the service.
        System.setProperty("bus.signin.url", "http://127.0.0.1:$closed")
        // The finally block restores the property even when seeding or polling throws, so the
        // later refusal and other tests reach the real server.
        val (rider, unreachable) = try { rider() to firstFailure() } finally { System.setProperty("bus.signin.url", service) }
        // Only the ending of the failure message tells this unreachable case from the refused one
        // below.
        assertTrue("$unreachable", unreachable.orEmpty().endsWith("failed: -24"))
        assertTrue(rider.isActive)

        // This is an id token the server refuses to refresh, as the assertions below show.
        rider.setIdToken("id-revoked")
        val refused = firstFailure()

        assertTrue("$refused", refused.orEmpty().endsWith("failed: -21"))
        // A refused refresh leaves the old access token in place, but it deactivates the account
        // and signs the app out.
        assertEquals("access-1", rider.accessToken)
        assertFalse(rider.isActive)
        assertFalse(AccountManager2.getInstance(app).isLoggedIn(app))
    }

    /** Opens Manage accounts the way the app's glue does; returns it with its laid-out account list. */
    private fun manageAccounts(): Pair<ManageAccountsActivity, RecyclerView> {
        // The settings host is destroyed and the looper idled before PhoenixActivity is built from
        // the recorded intent, so only the management chain stays live. The list is laid out so
        // that its rows are bound and can be found.
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = host.get()
        AccountManager2.getInstance(settings).launchManagement(settings)
        val glue = shadowOf(settings).nextStartedActivity
        host.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val phoenix = Robolectric.buildActivity(PhoenixActivity::class.java, glue).setup().get()
        val manage = Robolectric.buildActivity(ManageAccountsActivity::class.java, shadowOf(phoenix).nextStartedActivity).setup().get()
        return manage to manage.findViewById<RecyclerView>(res.R.id.phnx_accounts_list).also { layOut(it) }
    }

    /**
     * measure(0, 0) asks for UNSPECIFIED size in both directions, then layout fixes a 1080 by 1920
     * frame, inside which a RecyclerView binds the rows that fit.
     */
    private fun layOut(view: View) {
        view.measure(0, 0)
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun accountSignedOutInManageAccountsIsTurnedBackOnAndShowsItsFetchedProfile() {
        val rider = rider()
        val (_, list) = manageAccounts()
        // Found again on each use, since a relayout can rebind rows and a held reference could
        // point at a recycled view.
        val toggle = { list.findViewById<CompoundButton>(ViewIds.toggleSwitch) }

        toggle().performClick()
        // Turning the account off asks for confirmation in a dialog, and its primary button
        // confirms.
        ShadowDialog.getLatestDialog().findViewById<Button>(res.R.id.phoenixPrimaryButton).performClick()
        // Signed out, the account leaves the switcher's list and its switch stays off.
        StubServers.waitFor("the account signed out") {
            // Laid out again on every poll, so the list shows the adapter's latest state.
            layOut(list)
            SignedInRider.NAME !in AuthManager.getInstance(app).allAccounts.map { it.username } && !toggle().isChecked
        }

        // The switch is clicked with no dialog confirmed, and the row must then show the profile
        // name fetched from the server.
        toggle().performClick()
        StubServers.waitFor("the account on again with its fetched profile in the row") {
            layOut(list)
            rider.isActive && toggle().isChecked && "Rosa Rider" in texts(list)
        }
        // Turning the account back on signed the rider in again with a new access token.
        assertNotEquals("access-1", rider.accessToken)
    }

    @Test
    fun accountAddedInManageAccountsJoinsTheAccountSignedInBefore() {
        val rider = rider()
        val (manage, list) = manageAccounts()
        // Header, the rider, then the add account row.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The cast lets the test call finishWithResult and end the sign-in as a finished one
        // would.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(manage).nextStartedActivityForResult.intent).setup().get() as AuthActivity
        // As the stand-in's second rider's finished sign-in leaves the account.
        SignedInRider.addSecond(app)
        auth.finishWithResult(android.app.Activity.RESULT_OK, Intent().putExtra("username", SignedInRider.SECOND))
        // The rider's pushes end, asked with fresh identity credentials; the account stays.
        StubServers.waitFor("the rider's identity credentials") {
            // Also waits until the account HTTP client has no running calls, so the assertions
            // below don't race requests still in flight.
            rider.identityAccessToken != null && AccountHttpClient.getInstance(app).client.dispatcher.runningCallsCount() == 0
        }

        // Compared as a set, so the order of allAccounts doesn't matter.
        assertEquals(setOf(SignedInRider.NAME, SignedInRider.SECOND), AuthManager.getInstance(app).allAccounts.map { it.username }.toSet())
        // The newly added account becomes the current one.
        assertEquals(SignedInRider.SECOND, CurrentAccount.get(app))
    }

    @Test
    fun accountInfoListsTheAccountMenuAndTheFetchedName() {
        rider()
        val (manage, list) = manageAccounts()
        list.findViewById<View>(ViewIds.manageButton).performClick()
        // Built from the intent that the manage button recorded.
        val info = Robolectric.buildActivity(AccountInfoActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
        val groups = info.findViewById<RecyclerView>(ViewIds.accountInfoList)

        // Polls until both the menu fetched from the server and the account name have arrived.
        StubServers.waitFor("the account menu and name") {
            layOut(groups)
            "Recent activity" in texts(groups) && info.findViewById<TextView>(ViewIds.accountName).text.toString() == "Rosa Rider"
        }
        assertTrue(texts(groups).containsAll(listOf("Personal info", "Name and photo", "Security")))
        // A browser item opens its link; an in-app item opens its path on the sign-in host.
        click(groups, "Recent activity")
        assertEquals("https://login.portal.example/account/activity", shadowOf(info).nextStartedActivity.dataString)
        click(groups, "Name and photo")
        // The activity is only created, not started or resumed, which is enough to read its
        // startUrl.
        val page = Robolectric.buildActivity(MemberCenterActivity::class.java, shadowOf(info).nextStartedActivity).create().get() as MemberCenterActivity
        assertTrue(page.startUrl, page.startUrl.startsWith("https://login.portal.example/account/personal-info?"))
    }

    /**
     * Looks only at rows that are currently bound, so the list must be laid out first. first
     * throws NoSuchElementException when no bound row holds the title.
     */
    private fun click(list: RecyclerView, title: String) {
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }.first { title in texts(it) }.performClick()
    }

    @Test
    fun dashboardFetchesTheAccountTrapAndOpensTheTrapScreenWhenItComesBack() {
        val rider = rider()
        // Set before the dashboard starts, because that start must fetch the account's traps for
        // the wait below to end.
        rider.setIdentityAccessToken("identity-1")
        val dashboard = Robolectric.buildActivity(SplashActivity::class.java).setup()
        StubServers.waitFor("the account's traps") { rider.accountTraps != null }
        // Drains every activity the first start recorded, since generateSequence stops at the
        // first null. The next read then sees only what the return to the dashboard starts.
        generateSequence { shadowOf(dashboard.get()).nextStartedActivity }.toList()

        // Stops and restarts the same activity instance, as when the user comes back to it.
        dashboard.pause().stop().restart().start().resume()
        val trap = shadowOf(dashboard.get()).nextStartedActivity
        assertEquals(TrapActivity::class.java.name, trap.component?.className)
        val url = trap.getStringExtra("url")!!
        assertTrue(url, url.startsWith("https://login.portal.example/account/recovery?") && url.contains("theme=light"))
        // Ends the activity and runs its pending main-thread work, so nothing carries into the
        // next test.
        dashboard.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** On a Taiwan device (zh-TW), the service gives that region's link. */
    @Test
    @Config(qualifiers = "zh-rTW")
    fun termsRowOpensTheTermsLinkTheSignInServiceGives() {
        // onActivity runs the block on the main thread before it returns, so settings is set by
        // the next line.
        lateinit var settings: android.app.Activity
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { settings = it }
        // The Compose node is found in the activity the scenario launched, and it is scrolled into
        // view first because the row may be off screen.
        rule.onNodeWithText("Terms of service").performScrollTo().performClick()
        val terms = Robolectric.buildActivity(TermsAndPrivacyActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        // peek leaves the intent in place for the assertion's nextStartedActivity to read.
        StubServers.waitFor("the terms link opened") { shadowOf(terms).peekNextStartedActivity() != null }
        assertEquals("https://legal.example/tw/terms", shadowOf(terms).nextStartedActivity.dataString)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServers.signinServer()
        }
    }
}
