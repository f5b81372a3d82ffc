/*
 * Renders the notification center with Compose. notificationCenterScreen wraps a scaffold in
 * BusTheme, with the shared title bar on top, and passes the scaffold's inner padding to
 * showContent. showContent shows an empty view for an empty list, or a lazy list whose rows are
 * drawn by showMessage. Every layer takes the notifications as a State, so the list is read inside
 * composition and the screen recomposes when it changes. Link clicks bubble up unchanged through
 * onLinkClick to the caller. The public show* functions are thin entry points that delegate to
 * private composables.
 */
package app.notificationcenter

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent as BusEmptyContent
import app.bus.Notifier
import app.resources2.ColorResources
import app.resources2.ResourceIds
import res.StringIds
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography

/*
 * Shows the notification messages as a list, or an empty view when there are none.
 */
@Composable
private fun notificationCenterContent(
    modifier: Modifier,
    notifications: State<List<Notifier.NotificationMessage>>,
    onLinkClick: (String) -> Unit
) {
    // Reading .value here subscribes this composable to the State, so a new list triggers
    // recomposition.
    val list: List<Notifier.NotificationMessage> = notifications.value
    if (list.isEmpty()) {
        // The empty view fills all available space, while the list keeps the caller's modifier as
        // is.
        BusEmptyContent(
            modifier.fillMaxSize(), ResourceIds.notificationCenterEmptyIcon,
            stringResource(StringIds.notificationCenterEmpty)
        )
    } else {
        LazyColumn(modifier) {
            // The LazyColumn receiver is passed on explicitly, so buildItems can stay a plain,
            // non-composable function.
            buildItems(list, onLinkClick, this)
        }
    }
}

/*
 * Adds one row per notification message, each followed by a divider.
 */
private fun buildItems(
    notifications: List<Notifier.NotificationMessage>,
    onLinkClick: (String) -> Unit,
    lazyListScope: LazyListScope
) {
    // Rows are requested by index with no key, so Compose identifies each row by its position in
    // the list.
    lazyListScope.items(notifications.size) { i ->
        showMessage(notifications[i], onLinkClick)
        // A divider follows every row, including the last one.
        Divider(
            thickness = 1.dp,
            color = LocalBusColors.current.divider
        )
    }
}

/*
 * Notification center screen: themed scaffold with the title bar and the message list.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
private fun notificationCenterScreen(
    notifications: State<List<Notifier.NotificationMessage>>,
    onLinkClick: (String) -> Unit
) {
    BusTheme {
        // The titleBar lambda is the scaffold's top bar, and innerPadding keeps the list from
        // drawing underneath it.
        Scaffold(topBar = NotificationCenterComposables.titleBar) { innerPadding ->
            showContent(
                Modifier.padding(innerPadding), notifications,
                onLinkClick
            )
        }
    }
}

/**
 * Lays out a title row with an optional link, then the full content text. The title has weight 1,
 * so the Row measures the unweighted link first at its natural width. The title gets the remaining
 * width and is cut to one line.
 */
@Composable
private fun notificationMessage(message: Notifier.NotificationMessage, onLinkClick: (String) -> Unit) {
    // This value is converted to dp for both the outer padding and the gap below the title.
    val defaultPadding = 12f
    Column(modifier = Modifier.fillMaxWidth().padding(defaultPadding.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = message.title,
                modifier = Modifier.weight(1f, fill = true).padding(bottom = defaultPadding.dp),
                color = colorResource(ColorResources.primaryText),
                fontSize = LocalBusTypography.current.title.fontSize,
                maxLines = 1
            )
            // Only http(s) links are shown as clickable text
            message.url.takeIf { it.startsWith("http") }?.let { url ->
                val interactionSource = remember { MutableInteractionSource() }
                // This collects press state from the same interactionSource that is passed to
                // clickable below, so presses on the link update it.
                val pressed = interactionSource.collectIsPressedAsState()
                // With indication = null there is no ripple, so this background swap is the only
                // visual feedback on press.
                val backgroundColor = if (expanded(pressed)) {
                    colorResource(ColorResources.linkPressedBackground)
                } else {
                    Color.Transparent
                }
                // Clicking passes the URL string to onLinkClick, and this composable does nothing
                // else with it.
                Text(
                    text = url,
                    modifier = Modifier
                        .background(backgroundColor, RoundedCornerShape(CornerSize(2.dp)))
                        .clickable(interactionSource = interactionSource, indication = null) { onLinkClick(url) }
                        .padding(4.dp),
                    color = colorResource(ColorResources.primaryText),
                    fontSize = LocalBusTypography.current.body.fontSize,
                    maxLines = 1
                )
            }
        }
        // The content has no maxLines, so it wraps to as many lines as it needs, unlike the title
        // and link.
        Text(
            text = message.content,
            color = colorResource(ColorResources.secondaryText),
            fontSize = LocalBusTypography.current.body.fontSize
        )
    }
}

/**
 * Returns the current value of the State. When called during composition, the caller recomposes
 * when the value changes.
 */
private fun expanded(state: State<Boolean>): Boolean {
    return state.value
}

/**
 * Public entry point for the content area, used by the scaffold inside notificationCenterScreen.
 */
@Composable
fun showContent(
    modifier: Modifier,
    notifications: State<List<Notifier.NotificationMessage>>,
    onLinkClick: (String) -> Unit
) {
    notificationCenterContent(modifier, notifications, onLinkClick)
}

/**
 * Public entry point for the whole themed screen, including the title bar.
 */
@Composable
fun showScreen(
    notifications: State<List<Notifier.NotificationMessage>>,
    onLinkClick: (String) -> Unit
) {
    notificationCenterScreen(notifications, onLinkClick)
}

/**
 * Public entry point for a single row, called by buildItems for each notification.
 */
@Composable
fun showMessage(message: Notifier.NotificationMessage, onLinkClick: (String) -> Unit) {
    notificationMessage(message, onLinkClick)
}
