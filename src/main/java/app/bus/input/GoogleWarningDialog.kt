package app.bus.input

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun GoogleWarningDialog(onDismissRequest: (Boolean) -> Unit) {
    // The message is left empty and the text goes in description; the Boolean given to
    // onDismissRequest comes from LorsaLiaWithBody.
    LorsaLiaWithBody(
        title = stringResource(ResourceIds2.googleWarningTitle),
        message = "",
        description = stringResource(ResourceIds2.googleWarningMessage),
        positiveButtonText = stringResource(ResourceIds2.googleWarningButton),
        onDismissRequest = onDismissRequest,
    )
}
