package app.bus.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun BusNotificationPermissionRequestDialog(onRequested: (Boolean) -> Unit) {
    // Asks for notification permission in a dialog that can't be cancelled and reports the user's
    // answer as a Boolean.
    LorsaLiaWithBody(
        title = stringResource(ResourceIds2.notification_permission_dialog_title),
        dismissButtonText = stringResource(ResourceIds2.notification_permission_dialog_negative),
        confirmButtonText = stringResource(ResourceIds2.notification_permission_dialog_positive),
        body = stringResource(ResourceIds2.notification_permission_dialog_message),
        cancelable = false,
        onClick = remember(onRequested) { { onRequested(it == true) } },
    )
}
