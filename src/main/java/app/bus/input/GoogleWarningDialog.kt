package app.bus.input

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun GoogleWarningDialog(onDismissRequest: (Boolean) -> Unit) {
    // The text goes in the body and there is no dismiss button; onDismissRequest gets true only
    // for the button.
    LorsaLiaWithBody(
        title = stringResource(ResourceIds2.googleWarningTitle),
        dismissButtonText = "",
        body = stringResource(ResourceIds2.googleWarningMessage),
        confirmButtonText = stringResource(ResourceIds2.googleWarningButton),
        onClick = { onDismissRequest(it == true) },
    )
}
