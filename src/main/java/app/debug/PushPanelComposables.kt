/*
 * Exposes the debug push panel screen as a composable lambda that a host screen can embed.
 */
package app.debug

import androidx.compose.runtime.Composable

object PushPanelComposables {
    val debugPanelContent: @Composable () -> Unit = {
        showDebugPushPanelScreen()
    }

}
