package podcast2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration

/**
 * Starts stubs/podcast_server.py on a free port and points the app's podcast base URL at it.
 */
object PodcastTestServer {
    private var process: Process? = null
    lateinit var url: String
        private set

    fun start() {
        if (process == null) {
            val script = File("stubs/podcast_server.py").absolutePath
            val started = ProcessBuilder("python3", script, "0").redirectErrorStream(true).start()
            val port = BufferedReader(InputStreamReader(started.inputStream)).readLine().trim()
            url = "http://127.0.0.1:$port"
            process = started
            Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        }
        System.setProperty("bus.podcast.url", url)
    }

    /**
     * Gives the device a validated internet connection, as the app checks before fetching, and
     * tells the network callbacks that the app registered at its start.
     */
    fun connect(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, capabilities) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds or ten seconds have passed. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
