/*
 * Shows the no-location empty state through NearbyEmptyView with a fixed icon and a localized
 * title and subtitle, and adds a button label only when the state asks for a permission request.
 */
package app.nearby.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel
import app.resources2.ResourceIds
import app.resources2.ResourceIds2

@Composable
fun NearbyNoLocationScreen(
    noLocation: NearbyViewModel.NearbyState.NoLocation,
    onClick: (() -> Unit)? = null
) {
    NearbyEmptyView(
        modifier = Modifier.fillMaxWidth(),
        icon = ResourceIds.ic_no_location,
        title = stringResource(id = ResourceIds2.nearby_no_location_title),
        subtitle = stringResource(id = ResourceIds2.nearby_no_location_subtitle),
        buttonText = if (noLocation.showPermissionRequest) {
            // When showPermissionRequest is false, the label is an empty string, but onClick is
            // still passed through unchanged.
            stringResource(id = ResourceIds2.nearby_no_location_button)
        } else {
            ""
        },
        onClick = onClick,
    )
}
