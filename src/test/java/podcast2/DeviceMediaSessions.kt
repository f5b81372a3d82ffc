package podcast2

import android.content.Context
import android.content.pm.ParceledListSlice
import android.media.AudioTrack
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.os.Binder
import android.os.Process
import android.os.SystemClock
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the device's media session service, which Robolectric lacks: it keeps what a
 * session publishes (metadata, playback state, queue, extras, events) and hands it to the
 * session's controllers, and passes the controllers' commands to the session, as the system does.
 * Tests that use it run the framework's own MediaController ([DeviceMediaController]).
 */
object DeviceMediaSessions {
    private val commands = mapOf("sendCommand" to "onCommand", "sendCustomAction" to "onCustomAction", "skipToQueueItem" to "onSkipToTrack")

    fun install(context: Context) {
        val manager = context.getSystemService(MediaSessionManager::class.java)
        val service = ReflectionHelpers.getField<Any>(manager, "mService")
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager::class.java) { m, a ->
            if (m.name == "createSession") Session(a[0] as String, a[1] as ISessionCallback).session else m.invoke(service, *a)
        })
    }

    /**
     * The device's TLS, for this JVM only (each test class runs in its own): https to 127.0.0.1,
     * where the replacement servers listen, is answered over plain http.
     */
    fun localHttps() {
        if (System.setProperty("podcast2.localHttps", "on") != null) return
        val remote = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == "127.0.0.1") URL("http", u.host, u.port, u.file).openConnection() else URL(remote, u.toString()).openConnection()
            }
        }
    }

    private class Session(val packageName: String, val callback: ISessionCallback) {
        val state = HashMap<String, Any?>()
        val listeners = ArrayList<ISessionControllerCallback>()
        val controller: ISessionController = proxy(ISessionController::class.java) { m, a -> fromController(m, a) }
        val session: ISession = proxy(ISession::class.java) { m, a ->
            when {
                m.name == "getController" -> controller
                m.name == "sendEvent" -> listeners.forEach { it.onEvent(a[0] as String, a[1] as android.os.Bundle?) }
                m.name == "getBinderForSetQueue" -> ParcelableListBinder(MediaSession.QueueItem::class.java) { publish("Queue", ParceledListSlice(it)) }
                m.name == "resetQueue" -> publish("Queue", null)
                m.name.startsWith("set") -> publish(m.name.removePrefix("set"), a[0])
                else -> null
            }
        }

        fun publish(name: String, value: Any?) {
            state[name] = value
            val changed = ISessionControllerCallback::class.java.methods.firstOrNull { it.name == "on${name}Changed" } ?: return
            listeners.toList().forEach { changed.invoke(it, value) }
        }

        fun fromController(m: Method, a: Array<Any?>): Any? = when {
            m.name == "registerCallback" -> listeners.add(a[1] as ISessionControllerCallback).let { null }
            m.name == "unregisterCallback" -> listeners.removeAll { it.asBinder() == (a[0] as ISessionControllerCallback).asBinder() }.let { null }
            m.name == "getPackageName" -> packageName
            m.name == "getFlags" -> ((state["Flags"] as Int?) ?: 0).toLong()
            m.name.startsWith("get") -> state[m.name.removePrefix("get")] ?: none(m.returnType)
            else -> {
                val name = commands[m.name] ?: ("on" + m.name.replaceFirstChar { it.uppercase() })
                ISessionCallback::class.java.methods.firstOrNull { it.name == name && it.parameterCount == a.size + 2 }
                    ?.invoke(callback, a[0], Process.myPid(), Process.myUid(), *a.copyOfRange(1, a.size))
                none(m.returnType)
            }
        }
    }

    private fun none(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
            when (m.name) {
                "asBinder" -> binder
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === a?.get(0)
                "toString" -> type.simpleName
                else -> handler(m, a ?: emptyArray())
            }
        } as T
    }
}

/** Leaves the framework's MediaController as it is, so it talks to [DeviceMediaSessions]. */
@Implements(MediaController::class)
class DeviceMediaController

/**
 * The device's audio track: it plays what it was given at its sample rate while playing and holds
 * it while paused. Robolectric's counts all it was given as played at once, even paused, so the
 * player ran through the episode in jumps and, buffering again, could wait for ever.
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var at = SystemClock.uptimeMillis()

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.sampleRate / 1000
        at = now
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
