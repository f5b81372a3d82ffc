/*
 * Shows a non-cancelable notification dialog in which a null title or body becomes empty text. The
 * confirm label is always empty, so the negative string is its only label. The result reaches
 * onDismissRequest as true only for a confirm click.
 */
package app.dashboard.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.BusResourceIds
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun NotificationDialog(
    title: String? = null,
    body: String? = null,
    onDismissRequest: (confirmed: Boolean) -> Unit,
) {
    LorsaLiaWithBody(
        title = title ?: "",
        confirmButtonText = "",
        dismissButtonText = stringResource(BusResourceIds.notification_negative),
        cancelable = false,
        body = body ?: "",
        onClick = { onDismissRequest(it == true) },
    )
}
