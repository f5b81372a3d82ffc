/*
 * Holds one shared composable lambda that renders ReminderScreen.
 */
package loyalty.reminder

import androidx.compose.runtime.Composable

object ComposableSingletons {
  public val reminderContent: @Composable () -> Unit = {
    ReminderScreen()
  }
}
