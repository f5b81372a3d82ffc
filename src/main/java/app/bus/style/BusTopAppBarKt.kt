/*
 * Builds the app's top bar on Material 3's TopAppBar, using a fixed height and colors from
 * BusTopAppBarDefaults. The style picks the navigation icon: an arrow, a custom drawable, or none.
 * Caller content fills the title slot and the end-aligned actions row. A tap on the icon runs the
 * caller's callback, or falls back to the activity's back dispatcher. The String overload only
 * wraps the title in a styled Text and passes it in as leading content.
 */
package app.bus.style

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import bus.theme.LocalBusTextStyles

/**
 * Lays out the bar with free-form leading content; the overload below covers the common case of a
 * text title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusTopAppBar(
    style: BarStyle = BarStyle.Default,
    actions: @Composable RowScope.() -> Unit = {},
    leadingContent: @Composable (Modifier) -> Unit = {},
    onNavigationClick: (() -> Unit)? = null,
) {
    // Read during composition; it is null when no back-dispatcher owner is provided, and then a
    // tap with no callback does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    TopAppBar(
        title = {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                // The 2dp start padding only applies if the leading content passes this modifier
                // on to its own root.
                leadingContent(Modifier.padding(start = 2.dp))
            }
        },
        modifier = Modifier.height(BusTopAppBarDefaults.toolbarHeight()),
        navigationIcon = {
            val navigationIcon: (@Composable () -> Unit)? = when (style) {
                // The default arrow has no content description, so screen readers announce the
                // button without a label.
                BarStyle.Default -> { { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null) } }
                is BarStyle.Custom -> {
                    {
                        // Unspecified tint keeps the drawable's own colors instead of the bar's
                        // navigation icon color.
                        Icon(
                            painter = painterResource(style.drawableRes),
                            contentDescription = null,
                            tint = Color.Unspecified
                        )
                    }
                }
                // With no icon, the navigation slot stays empty and no button is drawn.
                BarStyle.Transparent -> null
            }
            navigationIcon?.let { navIconRenderer ->
                Box(modifier = Modifier.fillMaxHeight()) {
                    // The full-height Box centers the button vertically within the custom toolbar
                    // height.
                    IconButton(
                        onClick = {
                            navigateOrBack(onNavigationClick, backDispatcher)
                        },
                        modifier = Modifier.align(Alignment.Center)
                    ) {
                        navIconRenderer()
                    }
                }
            }
        },
        actions = {
            Row(
                modifier = Modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Caller actions sit in a full-height Row, pushed to the end and vertically
                // centered.
                actions()
            }
        },
        colors = TopAppBarDefaults.topAppBarColors().copy(
            containerColor = BusTopAppBarDefaults.containerColor(),
            navigationIconContentColor = BusTopAppBarDefaults.surfaceColor(),
            titleContentColor = BusTopAppBarDefaults.surfaceColor(),
            actionIconContentColor = BusTopAppBarDefaults.surfaceColor()
        )
    )
}

/**
 * Shows a single-line title that ends in an ellipsis when too long; style, actions and callback
 * pass through unchanged.
 */
@Composable
fun BusTopAppBar(
    title: String,
    style: BarStyle = BarStyle.Default,
    actions: @Composable RowScope.() -> Unit = {},
    onNavigationClick: (() -> Unit)? = null,
) {
    // Font padding is turned on, so the text keeps the platform's extra padding above and below
    // the glyphs.
    BusTopAppBar(style, actions, leadingContent = { modifier ->
        Text(
            text = title,
            modifier = modifier,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalBusTextStyles.current.title.copy(
                platformStyle = PlatformTextStyle(includeFontPadding = true)
            )
        )
    }, onNavigationClick = onNavigationClick)
}

// Runs the given action, or falls back to the system back dispatcher when there is none.
private fun navigateOrBack(
    action: (() -> Unit)?,
    dispatcher: OnBackPressedDispatcher?
) {
    // invoke() returns Unit, which is never null, so the dispatcher runs only when no action is
    // given; if both are null, nothing happens.
    action?.invoke() ?: dispatcher?.onBackPressed()
}
