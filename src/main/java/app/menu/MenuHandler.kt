/*
 * A contract for building a screen's menu, handling item taps and reporting on resume.
 */
package app.menu

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

interface MenuHandler {
    fun onMenuItemSelected(item: MenuItem): Boolean

    fun onCreateMenu(
        menu: Menu?,
        menuInflater: MenuInflater,
    )

    fun onResume()
}
