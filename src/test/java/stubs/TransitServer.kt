package stubs

import java.io.File

/**
 * Starts stubs/transit_server.py once for the test JVM, frozen at [NOW], and points the app's
 * base URLs at it through the bus.server.url setting.
 */
object TransitServer {
    /** 2026-12-15 08:00 in the server's time zone (+8): every route runs. */
    const val NOW = 1797292800L

    private const val SERVER_URL_PROPERTY = "bus.server.url"

    val url: String by lazy { System.getProperty(SERVER_URL_PROPERTY) ?: start() }

    private fun start(): String {
        val process = ProcessBuilder("python3", File("stubs/transit_server.py").absolutePath, "--now", NOW.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("transit server did not start")
        val url = line.substringAfter("listening on ").trim()
        System.setProperty(SERVER_URL_PROPERTY, url)
        return url
    }
}
