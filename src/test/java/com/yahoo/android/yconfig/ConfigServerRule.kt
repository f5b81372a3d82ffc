package com.yahoo.android.yconfig

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/** Starts stubs/config_server.py on a free port and points the app's config URL at it. */
object ConfigServer {
    private var process: Process? = null

    @Synchronized
    fun start(): String {
        System.getProperty("bus.config.url")?.let { if (process != null) return it }
        val script = File("stubs/config_server.py").absoluteFile
        val p = ProcessBuilder("python3", script.path, "--port", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = BufferedReader(InputStreamReader(p.inputStream)).readLine() ?: error("config server did not start")
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val url = "http://127.0.0.1:" + line.removePrefix("PORT ").trim() + "/api/v1/config"
        System.setProperty("bus.config.url", url)
        return url
    }
}
