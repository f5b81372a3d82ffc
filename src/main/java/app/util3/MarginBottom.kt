/*
 * Pairs an optional anchor view with a bottom margin in pixels.
 */
package app.util3

import android.view.View

data class MarginBottom(val anchorView: View?, val marginBottomPx: Int = 0)
