/*
 * Keeps one process-wide DatabaseContents for favorites.xml in the files folder; it is created and
 * loaded under a lock on first request, then reused.
 */
package favorites

import android.content.Context
import java.io.File

object AppDatabaseProvider {
    private const val FILE_NAME = "favorites.xml"
    private var contents: DatabaseContents? = null

    @Synchronized
    fun getDatabase(context: Context): DatabaseContents {
        val app = context.applicationContext ?: context
        return contents ?: DatabaseContents(app, File(app.filesDir, FILE_NAME)).also {
            it.load(app)
            contents = it
        }
    }
}
