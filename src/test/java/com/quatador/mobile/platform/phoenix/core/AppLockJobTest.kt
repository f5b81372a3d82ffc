package com.quatador.mobile.platform.phoenix.core

import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding

@RunWith(RobolectricTestRunner::class)
class AppLockJobTest {
    @Test
    fun comingBackAfterTheLockIntervalShowsTheAppLockScreen() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        PodcastServiceBinding.bind(context)
        SignedInRider.signIn(context)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val lock = AppLockManager.getInstance()
        lock.setAppLock(context, true)
        lock.setAppLockInterval(context, TimeInterval.ONE_MINUTE.millis)
        lock.markAppBackgrounded(context)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))

        lock.lockAppIfNeeded(context)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(AppLockActivity::class.java.name, opened?.component?.className)
        val screen = Robolectric.buildActivity(AppLockActivity::class.java, opened).setup().get()
        assertTrue(screen.findViewById<TextView>(ViewIds.messageText).text.isNotEmpty())
    }
}
