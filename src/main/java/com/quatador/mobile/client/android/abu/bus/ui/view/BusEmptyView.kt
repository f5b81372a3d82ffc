/*
 * Hosts a Compose empty-state panel inside a classic View hierarchy. The icon, title, subtitle and
 * button text are held in Compose mutable state, so assigning them recomposes Content, which draws
 * BusEmptyViewContent inside BusTheme. Callers change the panel through a Builder taken from
 * builder(). Its with* methods and show or hide only collect values, and apply copies them all to
 * the view at once, visibility included.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import com.quatador.mobile.client.android.abu.bus.R
import bus.theme.BusTheme
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent

class BusEmptyView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : AbstractComposeView(context, attrs, defStyleAttr) {
        // This callback is not Compose state. Content reads it only when the button is clicked, so
        // a new callback takes effect without a recomposition.
        private var onActionClick: (() -> Unit)? = null
        private var emptyViewIconRes by mutableStateOf(
            R.drawable.ic_empty_view,
        )
        private var emptyViewTitle by mutableStateOf("")
        private var emptyViewSubtitle by mutableStateOf("")
        private var emptyViewActionText by mutableStateOf("")

        @Composable
        override fun Content() {
            BusTheme {
                BusEmptyViewContent(
                    iconRes = emptyViewIconRes,
                    title = emptyViewTitle,
                    subtitle = emptyViewSubtitle,
                    buttonText = emptyViewActionText,
                    onButtonClick = { onActionClick?.invoke() },
                )
            }
        }

        /** A fixed empty state: its icon, texts and the optional button label. */
        data class State(
            @DrawableRes val iconResId: Int,
            @StringRes val titleResId: Int,
            @StringRes val subtitleResId: Int,
            @StringRes val buttonResId: Int? = null,
            val requiresLogin: Boolean = false,
        )

        // Each Builder starts from defaults and not from the values last applied: the default
        // icon, empty texts, no click handler, and the view's current visibility. Any field the
        // caller leaves unset is therefore reset when apply runs.
        fun builder(): Builder = Builder(this)

        // Because this goes through a fresh Builder, hiding also resets the icon, the texts and
        // the click handler to their defaults.
        fun hide() {
            builder()
                .hide()
                .apply()
        }

        class Builder(
            private val emptyView: BusEmptyView,
            @DrawableRes private var iconRes: Int = R.drawable.ic_empty_view,
            private var title: String = "",
            private var subTitle: String = "",
            private var actionText: String = "",
            private var visibility: Int = emptyView.visibility,
            private var onActionClick: (() -> Unit)? = null,
        ) {
            fun withIconRes(
                @DrawableRes iconRes: Int,
            ): Builder {
                this.iconRes = iconRes
                return this
            }

            fun withTitle(title: String): Builder {
                this.title = title
                return this
            }

            fun withSubtitle(subTitle: String): Builder {
                this.subTitle = subTitle
                return this
            }

            fun withActionText(actionText: String): Builder {
                this.actionText = actionText
                return this
            }

            fun withOnActionClick(onActionButtonClicked: () -> Unit): Builder {
                this.onActionClick = onActionButtonClicked
                return this
            }

            /**
             * This only records the visibility in the builder; nothing changes on screen until
             * apply.
             */
            fun show(): Builder {
                this.visibility = View.VISIBLE
                return this
            }

            fun hide(): Builder {
                this.visibility = View.GONE
                return this
            }

            /**
             * Writes every field, including ones the caller never set. For example,
             * builder().withTitle(t).show().apply() leaves the subtitle and action text empty and
             * removes any earlier click handler.
             */
            fun apply() {
                emptyView.emptyViewIconRes = iconRes
                emptyView.emptyViewTitle = title
                emptyView.emptyViewSubtitle = subTitle
                emptyView.emptyViewActionText = actionText
                emptyView.onActionClick = onActionClick
                emptyView.visibility = visibility
            }
        }
    }
