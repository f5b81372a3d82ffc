/*
 * Returns the pixel size of the display tied to a context.
 */
package app.display

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.Display
import android.view.WindowManager

object DisplaySize {

    @JvmStatic
    fun getDisplaySize(context: Context): Point {
        val display: Display?

        val size = Point()

        // Context.display is used on Android R and newer; older versions use the WindowManager
        // default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = context.display
        } else {
            @Suppress("DEPRECATION")
            display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }

        // If no display is available, the point stays at 0,0.
        display?.getSize(size)

        return size
    }

}
