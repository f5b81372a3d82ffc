/*
 * Runs the loyalty tree programme end to end under Robolectric against a stub loyalty server. A
 * signed-in rider taps a check-in reminder, the splash screen forwards to the programme screen,
 * and the intro sheet is confirmed before the trees load. A watering then completes a tree while
 * its level-up animation plays, and the illustrated book opens on the collection. The companion
 * starts the server and puts its URL in a system property before the test. It also clears the
 * window-visibility property the test sets. signIn writes the account and saved username before
 * the splash screen is built.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.estimation.AppPreferences
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.collection.LoyaltyPlantIllustratedBookActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import java.time.Duration
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class LoyaltyProgramTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Adds an account of the app's account type through AccountManager and stores a username, an
     * access token and an expiry time on it. It then copies the username into the shared
     * preferences named after the package.
     */
    private fun signIn(name: String) {
        val account = Account(name, app.getString(res.R.string.phoenix_account_type_id))
        AccountManager.get(app).run {
            addAccountExplicitly(account, null, null)
            setUserData(account, "username", name)
            setUserData(account, app.packageName + "_access_token", "token")
            // The expiry is epoch seconds one day ahead. For example, a clock at 1,700,000,000,000
            // ms gives 1,700,000,000 + 86400 = 1,700,086,400.
            setUserData(account, app.packageName + "_credentials_expiry_time_epoch", (System.currentTimeMillis() / 1000 + 86400).toString())
        }
        // commit() writes synchronously, so the username is stored before the splash screen is
        // built.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("username", name).commit()
    }

    @Test
    fun checkInReminderOpensTheProgramWithTheServersTreesAndTheBook() {
        // Creates the androidx.startup InitializationProvider under the app's startup authority
        // and calls its onCreate, so its initializers run before any activity exists.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(app)
        signIn("rider@example.com")
        AppPreferences.plantTreeFeatureCueShowed = true
        AppPreferences.plantTreeCheckIllustratedBookFeatureCueShowed = true
        // The count starts at 2 so that the reset to 0 after the tap can be seen.
        AppPreferences.loyaltyCheckInNotificationSentCount = 2
        // The intent the reminder worker's notification carries.
        val extras = Bundle().also { ReminderScheduler.reminderScheduler.storeMessage(it, ReminderType.CheckIn, "Water your tree") }
        // The tap targets the splash screen, with the check-in plan URI as data and the stored
        // reminder message as extras.
        val tap = Intent(app, SplashActivity::class.java).setData(ReminderType.CheckIn.planUri(app)).putExtras(extras)
        // setup() takes the splash screen through create, start and resume. Opening it from the
        // reminder is expected to zero the sent count.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        assertEquals(0, AppPreferences.loyaltyCheckInNotificationSentCount)

        // The programme's window is visible, as on a device: the level-up animation plays only there.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        // The property is set first because it must hold when the window is created.
        // nextStartedActivity is the intent the splash screen started.
        val program = Robolectric.buildActivity(LoyaltyPlantProgramActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Advancing the main looper by one second runs delayed posts, such as showing the intro
        // sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first visit shows the intro sheet; confirming it loads the trees.
        val intro = program.supportFragmentManager.findFragmentByTag("introduction_tag") as DialogFragment
        intro.requireView().findViewById<Button>(ViewIds.introConfirm).performClick()
        val engagement = program.findViewById<TextView>(ViewIds.accountEngagement)
        // Polls until the engagement label reads the format filled with "8"; the string names what
        // is awaited if the wait fails.
        StubServers.waitFor("the trees of the loyalty server") { engagement.text == program.getString(ResourceIds2.engagementFormat, "8") }
        // The toolbar heads the page, and the tree's statement shows whole within the tree.
        assertEquals(0, program.findViewById<View>(ViewIds.toolbar).top)
        assertTrue(program.findViewById<View>(ViewIds.dialog_text).top >= 0)

        // Watering completes the maple's last level: the level-up animation plays and ends.
        val button = program.findViewById<Button>(ViewIds.plantingButton)
        button.performClick()
        // Each poll advances the main looper by 100 ms, so the animation's frames run between
        // checks of the button text.
        StubServers.waitFor("the end of the watering") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            button.text == program.getString(ResourceIds2.treeComplete)
        }

        // Tapping the plant info starts the illustrated book, which is built from the programme's
        // next started intent.
        program.findViewById<TextView>(ViewIds.userPlantInfo).performClick()
        val book = Robolectric.buildActivity(LoyaltyPlantIllustratedBookActivity::class.java, shadowOf(program).nextStartedActivity).setup().get()
        val bar = book.findViewById<Toolbar>(ViewIds.abu_bus_loyalty_illustrated_book_toolbar)
        assertEquals(book.title, bar.title)
        assertNotNull(bar.navigationIcon)
        // The collected amount is expected to read "1" of "2".
        assertEquals(
            book.getString(ResourceIds2.loyalty_collected_amount, "1", "2"),
            book.findViewById<TextView>(ViewIds.abu_bus_loyalty_collected_amount).text.toString()
        )
        // Idling lets the RecyclerView lay out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, book.findViewById<RecyclerView>(ViewIds.abu_bus_loyalty_illustrated_book_collection).childCount)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // The value of TransitServer.url is discarded; only the read happens here.
            TransitServer.url
            // A trailing slash is added to the base URL returned by StubServers.start.
            System.setProperty("bus.loyalty.url", StubServers.start("loyalty_server.py") + "/")
        }

        @JvmStatic
        @AfterClass
        fun windowsAsBefore() {
            // Clears the property so later test classes in the same JVM start without visible
            // windows.
            System.clearProperty("robolectric.areWindowsMarkedVisible")
        }
    }
}
