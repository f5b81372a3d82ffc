/*
 * Checks consent and privacy state with one fixed account against the real ConsentManager,
 * PrivacyStore, PrivacyConfig2 and PrivacyClient under Robolectric. Most tests write a
 * server-shaped JSON response into the store, or pass a parsed response to a callback, and then
 * assert what the manager reports. The health-link test waits on an asynchronous request with a
 * latch.
 */
package privacy

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import acookie.CookieProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentStateTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val account = object : PrivacyAccount {
        override fun getGuid() = "user1"
        override fun getAuthenticationHeaders(): Map<String, String> = emptyMap()
    }
    /**
     * Response times are written in epoch seconds, so "a minute ago" is nowSeconds - 60 and "an
     * hour ahead" is nowSeconds + 3600.
     */
    private val nowSeconds get() = System.currentTimeMillis() / 1000

    /**
     * Clears both current instances before every test, so that a manager or cookie provider made
     * by one test is not reused by the next.
     */
    @Before
    fun freshManagers() {
        ConsentManager.setCurrentInstance(null)
        CookieProvider.setInstance(null)
    }

    /**
     * Builds the shape the consent factory parses: data.consentRecord holds "enabled" as a string
     * plus the jurisdiction, and meta.cacheControl holds a recheck an hour ahead plus the given
     * expiry. The record is then saved for the account, over any earlier one.
     */
    private fun storeRecord(jurisdiction: String, expirySeconds: Long) {
        val response = JSONObject()
            .put("data", JSONObject().put("consentRecord", JSONObject().put("enabled", "true").put("jurisdiction", jurisdiction)))
            .put("meta", JSONObject().put("cacheControl", JSONObject().put("recheckTime", nowSeconds + 3600).put("expiryTime", expirySeconds)))
        PrivacyStore.saveConsentRecord(context, account, ConsentManager.ConsentResponse.factory.create(response))
    }

    @Test
    fun storedRecordDecidesTheJurisdictionUntilItExpires() {
        val manager = ConsentManager.getInstance(context)
        storeRecord("CA", nowSeconds + 3600)
        assertTrue(PrivacyStore.hasConsentRecord(context, account))
        assertTrue(manager.isCaJurisdiction(account))
        assertFalse(manager.isWaJurisdiction(account))

        // A record whose expiry passed a minute ago must count as no record: the store reports
        // none, the record read back is disabled and the CA check gives false.
        storeRecord("CA", nowSeconds - 60)
        assertFalse(PrivacyStore.hasConsentRecord(context, account))
        assertFalse(manager.getConsentRecord("user1").enabled)
        assertFalse(manager.isCaJurisdiction(account))
    }

    @Test
    fun strictJurisdictionNeedsTheFlagAndAListedState() {
        val manager = ConsentManager.getInstance(context)
        // Lower-case "co" passes, so states are expected to match regardless of case. A listed
        // state without the flag, an unlisted state and a null state all fail.
        assertTrue(manager.isStrictJurisdiction(true, "co"))
        assertFalse(manager.isStrictJurisdiction(false, "CA"))
        assertFalse(manager.isStrictJurisdiction(true, "NY"))
        assertFalse(manager.isStrictJurisdiction(true, null))
    }

    @Test
    fun trapLinkIsHandedOnOnlyBeforeItExpiresAndDefersTheNextCheck() {
        val manager = ConsentManager.getInstance(context)
        val links = ArrayList<Uri?>()
        val listener = object : PrivacyLinkListener {
            override fun onLinkResolved(link: Uri?) { links.add(link) }
            override fun onError(exception: Exception) = throw exception
        }
        // The trap callback is driven directly with parsed responses instead of a server reply.
        val callback = ConsentManager.ConsentCallback.factory.createTrapListenerCallback(manager, account, listener)
        fun trap(expiry: Long, recheck: Long) = ConsentManager.TrapResponse.parser.parse(
            JSONObject().put("openUri", "https://consent.example/trap").put("guc", "g1")
                .put("openUriExpiryTime", expiry).put("recheckTime", recheck))

        // With both times a minute ahead, the link reaches the listener, the guc value is stored
        // as the account's cookie and the next recheck is deferred.
        callback.onSuccess(context, trap(nowSeconds + 60, nowSeconds + 60))
        assertEquals(Uri.parse("https://consent.example/trap"), links.last())
        assertEquals("g1", PrivacyStore.getGucCookie(context, account))
        assertTrue(manager.isRecheckDeferred(account))
        // A deferred recheck answers at once, without a request.
        manager.requestTrap(account, false, null, listener)
        assertEquals(2, links.size)
        assertNull(links.last())

        // With both times a minute past, the listener gets null instead of the link and the
        // deferral is lifted.
        callback.onSuccess(context, trap(nowSeconds - 60, nowSeconds - 60))
        assertNull(links.last())
        assertFalse(manager.isRecheckDeferred(account))
    }

    @Test
    fun healthLinkOpensOnlyForAWashingtonRecord() {
        ConsentManager.getInstance(context)
        storeRecord("WA", nowSeconds + 3600)
        val (url, error) = requestWaHealthLink()
        assertEquals("https://legal.example/privacy/wa-health", url?.uri.toString())
        assertNull(error)

        // Replacing the record with a CA one makes the same request end in onError with
        // IllegalStateException and no URL.
        storeRecord("CA", nowSeconds + 3600)
        val (refused, refusal) = requestWaHealthLink()
        assertNull(refused)
        assertTrue(refusal is IllegalStateException)
    }

    /**
     * Blocks until one of the two callbacks counts the latch down. If neither does so within ten
     * seconds, the assertion fails the test. The pair holds whichever of result or error was set.
     */
    private fun requestWaHealthLink(): Pair<PrivacyUrl?, Exception?> {
        val done = CountDownLatch(1)
        var result: PrivacyUrl? = null
        var error: Exception? = null
        val client = PrivacyClient.newBuilder(context).setPrivacyAccount(account).setCallback(object : PrivacyCallback {
            override fun onSuccess(result2: PrivacyUrl) { result = result2; done.countDown() }
            override fun onError(e: Exception) { error = e; done.countDown() }
        }).build()
        PrivacyManager.prepareWaHealthLinkAsync(client)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result to error
    }

    @Test
    fun anAddedAccountListenerHearsLoadsUntilItIsRemoved() {
        val manager = ConsentManager.getInstance(context)
        val loaded = ArrayList<Account2?>()
        val listener = object : PrivacyAccountListener {
            override fun onAccountRemoved(account: Account2?, message: String?) {}
            override fun onAccountLoaded(account: Account2?) { loaded.add(account) }
            override fun onAccountUpdated(account: Account2?, config: PrivacyConfig2?) {}
        }
        manager.addAccountListener(listener)
        // Passing false is expected to report a load, which arrives as onAccountLoaded with the
        // same account. After removal the count stays at one.
        manager.notifyRecordListeners(account, false)
        assertEquals(listOf<Account2?>(account), loaded)
        manager.removeAccountListener(listener)
        manager.notifyRecordListeners(account, false)
        assertEquals(1, loaded.size)
    }

    @Test
    fun dashboardLinkSkipsTheLocaleCheckOnlyWhenAsked() {
        val links = JSONArray().put(JSONObject().put("key", "dashboard").put("label", "Dashboard").put("url", "https://legal.example/privacy/dashboard"))
        // The config's locale is a value the test device need not have, so only the call that
        // skips the locale check may return the dashboard link.
        val config = PrivacyConfig2.parse(context, JSONObject().put("deviceLocale", "xx-XX").put("links", links))!!
        assertEquals("dashboard", config.findDashboardLink(true)?.key)
        assertNull(config.findDashboardLink(false))
    }

    @Test
    fun savingTheSamePrivacyLinksAgainIsNoUpdate() {
        val links = JSONObject().put("brand", "").put("links", JSONArray().put(JSONObject().put("key", "dashboard").put("url", "https://legal.example/privacy/dashboard")))
        // The second call gets an equal copy parsed from the first one's text, so savePrivacyLinks
        // is expected to compare content and return false when nothing changed.
        assertTrue(PrivacyStore.savePrivacyLinks(context, account, links))
        assertFalse(PrivacyStore.savePrivacyLinks(context, account, JSONObject(links.toString())))
    }
}
