package stubs

import android.os.Looper
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.robolectric.Shadows.shadowOf

/** Starts a replacement server of stubs/ once per test run, on a free port of 127.0.0.1. */
object StubServers {
    private val started = HashMap<String, String>()

    @Synchronized
    fun start(script: String, vararg args: String): String = started.getOrPut((listOf(script) + args).joinToString(" ")) {
        val p = ProcessBuilder(listOf("python3", File("stubs/$script").absolutePath, "--port", "0") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = BufferedReader(InputStreamReader(p.inputStream)).readLine() ?: error("$script did not start")
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        "http://127.0.0.1:" + line.removePrefix("PORT ").trim()
    }

    /** Points the app's config fetch at the config server replacement. */
    fun configServer() {
        System.setProperty("bus.config.url", start("config_server.py") + "/api/v1/config")
    }

    /** Points the analytics batches at the collector replacement; returns its address. */
    fun collector(): String = start("collector_server.py").also { System.setProperty("bus.analytics.url", "$it/v1/batch") }

    /** Points the favourites' preference client at the preference server replacement; returns its address. */
    fun preferenceServer(): String = start("preference_server.py").also { System.setProperty("bus.preference.url", it) }

    /** Points the account library's sign-in hosts at the sign-in stand-in; returns its address. */
    fun signinServer(): String = start("signin_server.py").also { System.setProperty("bus.signin.url", it) }

    /** Runs the main looper until the check holds; fails after 20 s, naming what it waited for. */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
