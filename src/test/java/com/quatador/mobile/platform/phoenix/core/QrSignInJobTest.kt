/*
 * Tests QR sign-in against local stubs. The class setup starts a config server script with a data
 * file, points bus.config.url at it, and starts the sign-in stub. Before each test the rider is
 * signed in and the test waits until the fetched remote config turns QR scanning on. scan() hands
 * QRInternalLinkActivity a code as the scanner's result, and code() builds codes whose session
 * data carries a SHA-256 hash of an account GUID. The tests cover reaching the scanner from manage
 * accounts, passing a session id through unchanged, and confirming only for the account whose GUID
 * matches.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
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
class QrSignInJobTest {
    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(context)
        SignedInRider.signIn(context)
        // The config server's answer turns QR sign-in on for this app in the running session.
        StubServers.waitFor("QR sign-in in the fetched config") {
            RemoteConfig.getInstance(context).isFeatureEnabled(RemoteConfig.FeatureFlag.QR_SCANNING)
        }
    }

    @Test
    fun qrRowOfManageAccountsOpensTheScannerWhichSaysTheReaderCannotStart() {

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        AccountManager2.getInstance(settings).launchManagement(settings)
        val manage = build(shadowOf(build(shadowOf(settings).nextStartedActivity)).nextStartedActivity)
        val list = manage.findViewById<RecyclerView>(res.R.id.phnx_accounts_list)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Header, the rider, add account, progress, then the QR sign-in row.
        val row = list.findViewHolderForAdapterPosition(4)!!.itemView
        assertEquals(context.getString(res.R.string.phnx_qr_sign_in), (row as TextView).text.toString())
        row.performClick()

        val link = build(shadowOf(manage).nextStartedActivity)
        assertTrue(link is QRInternalLinkActivity)
        // The link screen starts the scanner for a result, so the scanner is built from that
        // request's intent.
        val scanner = build(shadowOf(link).nextStartedActivityForResult.intent)
        assertTrue(scanner is QrScannerActivity)
        // The camera stand-in's detector is not operational: the scanner says so and closes.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(StringResourceIds.stringIdP0), dialog.findViewById<TextView>(res.R.id.phoenix_dialog_title).text.toString())
        // Clicking the dialog's action button must finish the scanner.
        dialog.findViewById<Button>(res.R.id.phoenix_dialog_button_action).performClick()
        assertTrue(scanner.isFinishing)
    }

    /** Hands the screen a scanned code, as the scanner returns it. */
    private fun scan(code: String): Activity {
        // During setup the link screen starts the scanner for a result; the request is taken back
        // here so its result can be delivered.
        val intent = QRInternalLinkIntentBuilder().buildIntent(context)
        val controller = Robolectric.buildActivity(QRInternalLinkActivity::class.java, intent).setup()
        val link = controller.get()
        val scanner = shadowOf(link).nextStartedActivityForResult
        // The screen is paused before the result and resumed after it, as it would be while the
        // scanner was in front.
        controller.pause()
        // The scanned text comes back in the barcode extra with RESULT_OK, matched to the original
        // request intent.
        shadowOf(link).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("barcode", code))
        controller.resume()
        return link
    }

    private fun code(guid: String, sessionId: String = "s-1"): String {
        // Hex-encodes the SHA-256 digest of the GUID's bytes as two lowercase digits per byte, so
        // the code carries only the hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(guid.toByteArray()).joinToString("") { "%02x".format(it) }
        // The JSON is URI-encoded into the sessionData parameter, so characters such as plus,
        // slash and equals in the session id survive the round trip.
        return "https://login.auth.example/qr/?sessionData=" + Uri.encode("""{"sessionId":"$sessionId","hashedGuid":"$hash"}""")
    }

    @Test
    fun sessionIdWithAPlusReachesTheConfirmationPageUnchanged() {
        (AuthManager.getInstance(context).getAccountByUsername(SignedInRider.NAME) as AccountSession).setTcrumb("crumb-1")
        // The session id a+b/c== contains plus, slash and equals signs, and it must come out
        // identical as sid on the confirmation URL.
        val confirm = shadowOf(scan(code("rider-guid", "a+b/c=="))).nextStartedActivity
        assertEquals(QRWebviewActivity::class.java.name, confirm.component?.className)
        assertEquals("a+b/c==", Uri.parse(confirm.getStringExtra(QRWebviewActivity.EXTRA_QR_URL)).getQueryParameter("sid"))
    }

    @Test
    fun scannedCodeIsConfirmedOnlyForTheAccountWhoseGuidItCarries() {
        // The crumb and identity lifetime the token exchange leaves on the account.
        val account = AuthManager.getInstance(context).getAccountByUsername(SignedInRider.NAME) as AccountSession
        account.setTcrumb("crumb-1")
        account.setIdentityExpiryTime("86400")
        val mine = scan(code("rider-guid"))
        val confirm = shadowOf(mine).nextStartedActivity
        assertEquals(QRWebviewActivity::class.java.name, confirm.component?.className)
        // The confirmation intent names the matching account in its userName extra.
        assertEquals(SignedInRider.NAME, confirm.getStringExtra("userName"))
        val page = Uri.parse(confirm.getStringExtra(QRWebviewActivity.EXTRA_QR_URL))
        assertEquals("s-1", page.getQueryParameter("sid"))
        assertEquals("crumb-1", page.getQueryParameter("tcrumb"))
        // The link screen finishes once it has handed off to the confirmation page.
        assertTrue(mine.isFinishing)
        val confirmation = build(confirm).findViewById<WebView>(ViewIds.webViewId)
        StubServers.waitFor("the confirmation page") { shadowOf(confirmation).lastLoadedUrl != null }
        assertTrue(shadowOf(confirmation).lastLoadedUrl.startsWith("https://login.portal.example/account/challenge/qr-code/sessions?"))

        val other = scan(code("someone-else"))
        // generateSequence drains started intents until it reaches null, and none of them may be
        // the confirmation screen.
        assertTrue(generateSequence { shadowOf(other).nextStartedActivity }.none { it.component?.className == QRWebviewActivity::class.java.name })
        val dialog = ShadowDialog.getLatestDialog()
        // A dialog titled with the no-account string appears instead.
        assertEquals(context.getString(StringResourceIds.noAccountTitle), dialog.findViewById<TextView>(res.R.id.phoenix_dialog_title).text.toString())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // The data file path is resolved against the working directory of the test run.
            val server = StubServers.start("config_server.py", "--data", File("stubs/data/phoenix_config.json").absolutePath)
            System.setProperty("bus.config.url", "$server/api/v1/config")
            StubServers.signinServer()
        }
    }
}
