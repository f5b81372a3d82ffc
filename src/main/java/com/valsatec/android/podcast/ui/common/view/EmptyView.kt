/*
 * A ConstraintLayout that shows an empty-state screen. On construction it inflates its layout,
 * tints the refresh button with the theme accent color and sets a background color. bind() then
 * chooses the icon, title and button text from the state's reason, and routes button clicks to the
 * registered EventHandler's onRetry.
 */
package com.valsatec.android.podcast.ui.common.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import podcast.lib.android.common.core.Theme
import podcast.lib.android.common.core.model.EmptyReason
import podcast.lib.android.common.core.model.EmptyState
import podcast.lib.android.common.res.Colors
import podcast.lib.android.common.res.Drawables
import podcast.lib.android.common.res.Ids
import podcast.lib.android.common.res.Layouts
import podcast.lib.android.common.res.Strings

class EmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var refreshButton: Button
    private lateinit var icon: ImageView
    private lateinit var title: TextView

    init {
        LayoutInflater.from(context).inflate(Layouts.empty_view, this, true)
        refreshButton = findViewById(Ids.bt_refresh)
        // Tint the refresh button's background with the theme color
        refreshButton.background = refreshButton.background.mutate().apply {
            // mutate() gives this button its own drawable state, so the filter does not tint other
            // views that share the background; SRC_ATOP keeps the drawable's shape and alpha but
            // replaces its color.
            setColorFilter(
                PorterDuffColorFilter(
                    Theme.instance.config().palette().accentColor(),
                    PorterDuff.Mode.SRC_ATOP
                )
            )
        }
        icon = findViewById(Ids.iv_icon)
        title = findViewById(Ids.tv_title)
        setBackground(ColorDrawable(ResourcesCompat.getColor(resources, Colors.empty_view_background, null)))
    }

    /**
     * While this is null, retry clicks do nothing.
     */
    private var eventHandler: EventHandler? = null

    private fun updateViews(
        @DrawableRes iconRes: Int,
        @StringRes titleRes: Int,
        @StringRes refreshRes: Int
    ) {
        icon.setImageResource(iconRes)
        title.setText(titleRes)
        refreshButton.setText(refreshRes)
    }

    fun bind(state: EmptyState?) {
        // A null state leaves the current views and click listener unchanged.
        if (state == null) return

        val reason =  state.reason()

        // Reasons are compared against each enum's value(). A reason that matches neither case
        // keeps whatever icon and text were shown before, but the listener below is still set.
        when (reason) {
            EmptyReason.NO_CONTENT.value() -> updateViews(
                Drawables.ic_no_content,
                Strings.no_content_title,
                Strings.no_content_action
            )
            EmptyReason.NO_INTERNET.value() -> updateViews(
                Drawables.ic_no_internet,
                Strings.no_internet_title,
                Strings.no_internet_action
            )
        }
        // The handler is read at click time, so a handler set after bind() is still used.
        refreshButton.setOnClickListener {
            eventHandler?.onRetry()
        }
    }

    /**
     * Passing null detaches the handler without removing the click listener.
     */
    fun setEventHandler(eventHandler: EventHandler?) {
        this.eventHandler = eventHandler
    }

    interface EventHandler {
        fun onRetry()
    }
}
