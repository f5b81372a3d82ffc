/*
 * A Material 3 circular progress indicator, tinted with textPrimary from LocalBusColors.
 */
package app.ui2

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import bus.theme.LocalBusColors

@Composable
fun BusLoadingIndicator(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier, color = LocalBusColors.current.textPrimary)
}
