/*
 * Renders a ForceUpgradeInfo as a body dialog, passing its title, message and confirm text
 * straight through. The ignorable flag decides both whether the dialog is cancelable and whether a
 * negative label is supplied, which is empty otherwise.
 */
package app.dashboard.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.BusResourceIds
import app.upgrade.ForceUpgradeInfo
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun ForceUpgradeDialog(
    info: ForceUpgradeInfo,
    onDismissRequest: (confirmed: Boolean) -> Unit,
) {
    with(info) {
        LorsaLiaWithBody(
            title = title,
            confirmButtonText = confirm,
            cancelable = ignorable,
            dismissButtonText = if (ignorable) stringResource(BusResourceIds.force_upgrade_negative) else "",
            body = message,
            onClick = { onDismissRequest(it == true) },
        )
    }
}
