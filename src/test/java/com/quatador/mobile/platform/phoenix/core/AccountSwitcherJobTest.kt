/*
 * Opens the account switcher and manage-accounts screens from settings the way the app does. A
 * settings action starts PhoenixActivity, which starts the account screen, and openFromSettings
 * builds each step from the intent the previous step started. An empty Compose rule lets the
 * settings screen's Compose content be found by text and clicked. The sign-in stub starts once for
 * the class, and the startup provider and media binding run before each test. The tests check that
 * the signed-in rider is listed, that switching to a second account works, and that the sign-out
 * dialog appears for an account whose session ended.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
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
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import podcast2.PodcastServiceBinding
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class AccountSwitcherJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Collects the text of every TextView in depth-first order; rows are identified by these
     * strings.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun listed(activity: Activity, id: Int): List<String> {
        // Measuring and laying the list out at 1080 by 1920 makes it bind rows, so their texts can
        // be read.
        val list = activity.findViewById<RecyclerView>(id)!!
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return texts(list)
    }

    /** Signs the rider in, opens settings, acts on its account row and builds the screen the glue activity starts. */
    @Suppress("UNCHECKED_CAST")
    private fun openFromSettings(open: (Activity) -> Unit): Activity {
        // The rider is signed in before settings launches, so the screen starts with an account.
        SignedInRider.signIn(context)

        lateinit var settings: Activity
        // onActivity runs synchronously, so settings is assigned before open is called with it.
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { settings = it }
        open(settings)
        val glue = shadowOf(settings).nextStartedActivity
        // The assert fails if the settings action started anything other than PhoenixActivity.
        assertEquals(PhoenixActivity::class.java.name, glue.component?.className)
        val phoenix = Robolectric.buildActivity(PhoenixActivity::class.java, glue).setup().get()
        val screen = shadowOf(phoenix).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(screen.component!!.className) as Class<Activity>, screen).setup().get()
    }

    @Test
    fun manageAccountsRowOpensTheSwitcherWithTheSignedInAccount() {
        SignedInRider.addSecond(context)
        // What the row's click calls; the row itself is tapped in the account info test below.
        val switcher = openFromSettings { AccountManager2.getInstance(it).launchSwitcher(it) }
        assertTrue(switcher is AccountSwitcherActivity)
        val shown = listed(switcher, res.R.id.phoenix_account_switcher_recycler)
        // Either the display name or the account name counts as listed, and the joined texts
        // become the failure message.
        assertTrue(shown.joinToString(), shown.any { it.contains("Rider One") || it.contains("rider@example.com") })

        val list = switcher.findViewById<RecyclerView>(res.R.id.phoenix_account_switcher_recycler)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The Manage accounts row must be shorter than a quarter of the list's height.
        assertTrue(rows.first { "Manage accounts" in texts(it) }.height < list.height / 4)
        // Switching to the other account.
        rows.first { SignedInRider.SECOND in texts(it) }.performClick()
        // The switch completes asynchronously, so the test waits for the current account to
        // change.
        StubServers.waitFor("the switch to the second account") { CurrentAccount.get(context) == SignedInRider.SECOND }
    }

    @Test
    fun accountInfoRowOpensManageAccountsWithTheSignedInAccount() {
        // A second account whose session has ended: its row offers signing in again.
        SignedInRider.addSecond(context)
        (AuthManager.getInstance(context).getAccountByUsername(SignedInRider.SECOND) as AccountSession).setDeviceSessionValid(false)
        // The account row in settings is Compose content found by the rider's name, and it is
        // scrolled into view before the click.
        val manage = openFromSettings { rule.onNodeWithText(SignedInRider.NAME).performScrollTo().performClick() }
        assertTrue(manage is ManageAccountsActivity)
        val shown = listed(manage, res.R.id.phnx_accounts_list)
        assertTrue(shown.joinToString(), shown.any { it.contains("Rider One") || it.contains("rider@example.com") })
        val list = manage.findViewById<RecyclerView>(res.R.id.phnx_accounts_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { SignedInRider.SECOND in texts(it) }.findViewById<View>(ViewIds.signOutIcon).performClick()
        // Tapping the sign-out icon of the ended-session account must show a dialog whose image is
        // visible.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(res.R.id.phoenix_dialog_image).isShown)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            StubServers.signinServer()
        }
    }
}
