package com.quatador.mobile.client.android.abu.bus.dashboard

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.dashboard.ActivityNavigator
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.BusApplication
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun launch(intent: Intent? = null): SplashActivity {
        val controller = if (intent == null) {
            Robolectric.buildActivity(SplashActivity::class.java)
        } else {
            Robolectric.buildActivity(SplashActivity::class.java, intent)
        }
        return controller.setup().get()
    }

    @Test
    fun startShowsTheDashboard() {
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is BusApplication)
        val activity = launch()
        assertFalse(activity.isFinishing)
        assertNotNull(activity.window.decorView.findViewById(android.R.id.content))
    }

    @Test
    fun navigatorEntriesStartTheirScreens() {
        val activity = launch()
        val navigator = ActivityNavigator()
        navigator.openFavorites(activity)
        assertEquals(FavoritesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        navigator.openSettings(activity)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun favoriteStopDeepLinkOpensTheFavoritePage() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val activity = launch(Intent(context, SplashActivity::class.java).setData(Uri.parse("bus://favoriteStop?pageIndex=2")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FavoritesActivity::class.java.name, started.component?.className)
        assertEquals(2, started.getIntExtra("extra.page_index", -1))
    }

    @Test
    fun deepLinkWithUnknownTargetIsIgnored() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val activity = launch(Intent(context, SplashActivity::class.java).setData(Uri.parse("bus://nowhere")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun themeCallbackColoursEveryScreen() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val settings = SettingsHelper(context)
        settings.appColorDark = 0xFF123456.toInt()
        val activity = launch()
        assertEquals(0xFF123456.toInt(), activity.window.statusBarColor)
    }
}
