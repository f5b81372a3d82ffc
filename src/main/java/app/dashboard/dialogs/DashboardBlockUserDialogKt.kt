/*
 * Shows a non-cancelable block-user confirmation built from fixed string resources. It reports
 * true only for a confirm click and false for any other result, null included. The dismiss label
 * is the negative string only when name is non-empty, and empty otherwise.
 */
package app.dashboard.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.BusResourceIds
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun BlockUserDialog(
    name: String?,
    onDismissRequest: (confirmed: Boolean) -> Unit,
) {
    LorsaLiaWithBody(
        title = stringResource(BusResourceIds.dashboard_block_user_title),
        body = stringResource(BusResourceIds.dashboard_block_user_message),
        confirmButtonText = stringResource(BusResourceIds.dashboard_block_user_positive),
        dismissButtonText = if (!name.isNullOrEmpty()) stringResource(BusResourceIds.dashboard_block_user_negative) else "",
        cancelable = false,
        onClick = { onDismissRequest(it == true) },
    )
}
