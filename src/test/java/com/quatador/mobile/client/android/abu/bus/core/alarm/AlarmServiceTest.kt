/*
 * Tests AlarmService's bus-arrival reminder and AlarmActivity's audio focus. startAlarm asks
 * AlarmService to create an alarm, picks that service start out of the started services, and runs
 * the service. texts reads back every posted notification's message. The first test runs the same
 * stop with a 1-minute and then a 10-minute threshold against the transit stub. The second checks
 * that a recreated alarm screen abandons the focus its predecessor requested.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import androidx.test.core.app.ApplicationProvider
import app.model.Stop
import app.settings.AppEnvironment
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.weltevio.bustracker.activities.AlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class AlarmServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(app)
    }

    /**
     * Takes each notification's EXTRA_TEXT or, if absent, inflates its custom content view and
     * reads text_message; notifications with neither are dropped.
     */
    private fun texts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .mapNotNull { n ->
            n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
                ?: n.contentView?.apply(app, null)?.findViewById<TextView>(R.id.text_message)?.text?.toString()
        }

    private val services = mutableListOf<Any>()

    private fun startAlarm(stop: Stop, minutes: Int) {
        AlarmService.createBusArrival(app, stop, minutes)
        // Drains started services until one targets AlarmService; the sequence ends at the first
        // null, so first throws NoSuchElementException when none matches.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AlarmService::class.java.name }
        // Creates the service and delivers one start command with flags 0 and start id 1, keeping
        // the controller in services.
        services += Robolectric.buildService(AlarmService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun busArrivalAlarmRaisesItsAlertOnlyOnceTheEstimateIsWithinItsThreshold() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The replacement's estimate for this stop is 294 s.
        val stop = Stop("tpe", 10307, "307", 0, "To Zhuangjing", 4, "Taipei Main Station", 4, 121.517, 25.0478)

        startAlarm(stop, 1)
        // A timeout here is swallowed so that the assertion below reports the texts actually
        // posted.
        runCatching { StubServers.waitFor("reminder") { "Bus in 4 min (alert 1 min before)" in texts() } }
        // 294 s shows as 4 min, so minutes are rounded down; 4 exceeds the 1-minute threshold, so
        // only the reminder is posted.
        assertEquals(listOf("Bus in 4 min (alert 1 min before)"), texts())

        startAlarm(stop, 10)
        // With a 10-minute threshold the 4 minutes fall within it. The alert is then a
        // notification or the AlarmActivity screen, depending on AppEnvironment.isInternalBuild.
        if (AppEnvironment.isInternalBuild) {
            StubServers.waitFor("alarm notification") { "Arriving in 4 min" in texts() }
        } else {
            var started: Intent? = null
            // nextStartedActivity consumes the intent it returns, so it is kept in started for
            // building the screen.
            StubServers.waitFor("alarm screen") { started = shadowOf(app).nextStartedActivity; started != null }
            val screen = Robolectric.buildActivity(AlarmActivity::class.java, started).setup().get()
            assertEquals("Arriving in 4 min", screen.findViewById<TextView>(R.id.alarm_message).text.toString())
        }
    }

    @Test
    fun alarmScreenRecreatedByRotationSilencesTheReminderOfTheScreenItReplaces() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, Intent(app, AlarmActivity::class.java)).setup()
        // The default alarm type rings, and the ringing holds audio focus until the reminder stops.
        val firstRinging = audio.lastAudioFocusRequest.audioFocusRequest

        screen.recreate()

        // assertSame checks identity: the abandoned request must be the very object the first
        // screen requested.
        assertSame(firstRinging, audio.lastAbandonedAudioFocusRequest)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }
}
