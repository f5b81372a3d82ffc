/*
 * Wraps loadMetros with a context, by default the application-wide one from
 * ApplicationContextRegistry, to fetch a metro line's two map files.
 */
package app.metro

import android.content.Context
import app.metro.cache.loadMetros
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine
import context.ApplicationContextRegistry
import java.io.File

class MetroRepository(
    private val context: Context = ApplicationContextRegistry.applicationContext
) {
    suspend fun fetchMapFiles(line: MetroLine): Pair<File, File> = loadMetros(context, line)
}
