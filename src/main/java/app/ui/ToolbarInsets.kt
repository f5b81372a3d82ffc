/*
 * Sets up an activity's window for edge-to-edge drawing in one call. Callers pass the toolbar that
 * must sit below the status bar and the view that must stay above the navigation bar.
 */
package app.ui

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.resources2.R

// Draws behind the system bars and pads the toolbar top and the content bottom by the window insets
fun Activity.applyToolbarInsets(toolbar: Toolbar, contentView: View) {
    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_background))
    window.statusBarColor = Color.TRANSPARENT
    // Once the decor no longer fits system windows, content draws under the bars, so the listener
    // below must supply the padding.
    WindowCompat.setDecorFitsSystemWindows(window, false)

    ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
        // Only the top padding is replaced and the other sides are kept, so repeated inset
        // dispatches set the same value instead of adding to it.
        toolbar.setPadding(toolbar.paddingLeft, insets.top, toolbar.paddingRight, toolbar.paddingBottom)
        val bottomPadding = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, bottomPadding)
        // Returning CONSUMED stops these insets from being passed on to the decor view's children.
        WindowInsetsCompat.CONSUMED
    }
}
