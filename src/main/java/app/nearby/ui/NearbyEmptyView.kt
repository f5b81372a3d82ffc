/*
 * Wraps BusEmptyViewContent with a fixed 30 dp top padding. It forwards an icon, three texts and
 * an optional click callback, so the nearby screens share one empty-state layout.
 */
package app.nearby.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.resources2.ResourceIds
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent

@Composable
fun NearbyEmptyView(
    modifier: Modifier = Modifier,
    icon: Int = ResourceIds.ic_empty_view,
    title: String = "",
    subtitle: String = "",
    buttonText: String = "",
    onClick: (() -> Unit)? = null
) {
    // The top padding is chained after the caller's modifier, so it sits inside any size or
    // padding the caller already set.
    BusEmptyViewContent(
        modifier.padding(top = 30.dp),
        icon,
        title,
        subtitle,
        buttonText,
        onButtonClick = onClick
    )
}
