package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import app.model.Stop
import app.settings.AppEnvironment
import context.ApplicationContextRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GetOffAlarmTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stop = Stop("tpe", 10307, "307", 0, "Banqiao - Zhuangjing", 5, "Taipei Main Station", 5, 121.517, 25.0478)

    private fun fixAt(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = 121.517
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    @Test
    fun alarmFiresWithinTheRadiusAndOnlyShowsProgressOutsideIt() {
        ApplicationContextRegistry.setFallbackContext(WeakReference(app))
        AppEnvironment.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        val events = mutableListOf<String>()
        val listener = object : AlarmTask.Listener {
            override fun triggerAlarm(alarm: AlarmTask, label: String, text: String) { events += "alarm: $text" }
            override fun showReminder(alarm: AlarmTask, label: String, text: String) { events += "progress: $text" }
            override fun speakReminder(alarm: AlarmTask, text: String) {}
        }

        shadowOf(manager).simulateLocation(fixAt(25.0478 - 0.0081))
        val alarm = GetOffAlarm.create(app, 1, stop, stop.lon, stop.lat, 500, listener, owner)
        alarm.onStart()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(manager).simulateLocation(fixAt(25.0478 - 0.0027))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            listOf("progress: 897公尺 to go (alert within 500公尺)", "alarm: 299公尺 to your stop. Get ready to get off."),
            events,
        )
    }
}
