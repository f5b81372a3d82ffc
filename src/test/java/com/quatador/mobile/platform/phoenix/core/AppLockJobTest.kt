/*
 * Walks the app lock path end to end. With no screen lock, the security screen's switch only shows
 * a dialog. With the keyguard then reporting a secure device, the lock is turned on with a
 * one-minute interval. Leaving settings in the background for two minutes of looper time and
 * bringing it back must start AppLockActivity with a message.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import podcast2.PodcastServiceBinding

@RunWith(RobolectricTestRunner::class)
class AppLockJobTest {
    @Test
    fun comingBackAfterTheLockIntervalShowsTheAppLockScreen() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(context)
        SignedInRider.signIn(context)
        // Without a screen lock on the device, the security screen's app lock switch asks for one.
        val security = Robolectric.buildActivity(SecurityActivity::class.java).setup()
        security.get().findViewById<View>(ViewResourceIds.appLockSwitchView).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(res.R.id.phoenix_dialog_image).drawable)
        // The security screen is torn down, so only the settings screen is in play for the lock
        // check.
        security.pause().stop().destroy()

        // The shadow keyguard now reports a secure device, the condition the first part of the
        // test lacked.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val lock = AppLockManager.getInstance()
        lock.setAppLock(context, true)
        lock.setAppLockInterval(context, TimeInterval.ONE_MINUTE.millis)
        // The app leaves the foreground and comes back after the lock interval.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        screen.pause().stop()
        // Two minutes exceed the one-minute interval, so the return comes after the lock interval
        // has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // Restart, start and resume replay the app coming back to the foreground.
        screen.restart().start().resume()

        val opened = shadowOf(screen.get()).nextStartedActivity
        assertEquals(AppLockActivity::class.java.name, opened?.component?.className)
        val lockScreen = Robolectric.buildActivity(AppLockActivity::class.java, opened).setup().get()
        assertTrue(lockScreen.findViewById<TextView>(ViewIds.messageText).text.isNotEmpty())
    }
}
