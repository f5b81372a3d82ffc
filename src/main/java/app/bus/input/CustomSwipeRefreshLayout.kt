/*
 * Pull-to-refresh layout that sets its spinner colours once, at construction. When the view is
 * inflated with XML attributes, the arrow colour and the circle background come from those
 * attributes. If an attribute is absent, or there are no attributes at all, the arrow falls back
 * to SettingsHelper's appColorDark2 and the background to white.
 */
package app.bus.input

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.resources2.StyleableIds
import app.settings.SettingsHelper
import app.util3.resolveColorAttr

/**
 * JvmOverloads generates both the one-argument and the two-argument constructors, so the view can
 * be created from code or inflated from layout XML.
 */
class CustomSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    private fun themeColor(settings: SettingsHelper): Int {
        return settings.appColorDark2
    }

    private fun TypedArray.resolveColor(index: Int, fallbackColor: Int): Int {
        return context.resolveColorAttr(this, index, fallbackColor)
    }

    init {
        val settings = SettingsHelper(context)
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, StyleableIds.swipeRefreshLayout).let { attributes ->
                setColorSchemeColors(
                    attributes.resolveColor(StyleableIds.swipeRefreshLayoutColorScheme, themeColor(settings))
                )
                setProgressBackgroundColorSchemeColor(
                    attributes.resolveColor(StyleableIds.swipeRefreshLayoutProgressBackground, Color.WHITE)
                )
                // Recycled only after both colours have been read from the array.
                attributes.recycle()
            }
        } else {
            setColorSchemeColors(themeColor(settings))
            setProgressBackgroundColorSchemeColor(Color.WHITE)
        }
    }
}
