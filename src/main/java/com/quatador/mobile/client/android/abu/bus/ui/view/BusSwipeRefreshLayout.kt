/*
 * Sets the refresh spinner's progress colors and its background color once, when the layout is
 * constructed. When XML attributes are given, each color is read from the BusSwipeRefreshLayout
 * styleable. If an attribute is absent, the progress color falls back to appColorDark2 from
 * SettingsHelper and the background falls back to white. Without attributes, those fallbacks are
 * applied directly.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quatador.mobile.client.android.abu.bus.R
import app.util3.resolveColorAttr
import app.settings.SettingsHelper

class BusSwipeRefreshLayout
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : SwipeRefreshLayout(context, attrs) {
        init {
            val settingsHelper = SettingsHelper(context)
            if (attrs != null) {
                val ta =
                    context.obtainStyledAttributes(
                        attrs,
                        R.styleable.BusSwipeRefreshLayout,
                    )

                setColorSchemeColors(
                    readColorAttr(ta, R.styleable.BusSwipeRefreshLayout_progressColor, getPrimaryColor(settingsHelper)),
                )
                setProgressBackgroundColorSchemeColor(
                    readColorAttr(ta, R.styleable.BusSwipeRefreshLayout_progressBackgroundColor, Color.WHITE),
                )

                // The TypedArray is recycled only after both colors are read, since it must not be
                // used once it has been returned.
                ta.recycle()
            } else {
                setColorSchemeColors(getPrimaryColor(settingsHelper))
                setProgressBackgroundColorSchemeColor(Color.WHITE)
            }
        }

        // This is read only in init, so a later change to appColorDark2 does not recolor a layout
        // that already exists.
        private fun getPrimaryColor(settingsHelper: SettingsHelper): Int =
            settingsHelper.appColorDark2

        // Resolves the attribute through this view's context and passes defValue along as the
        // fallback color.
        @ColorInt
        private fun readColorAttr(
            ta: TypedArray,
            attrId: Int,
            @ColorInt defValue: Int,
        ): Int = context.resolveColorAttr(ta, attrId, defValue)
    }
