/*
 * Provides a read-only State whose value is fixed at construction.
 */
package app.ui.text

import androidx.compose.runtime.State

internal class ConstantBooleanState(override val value: Boolean) : State<Boolean>
