/*
 * A closed set of button styles, where only the primary style can carry an optional loading state.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import app.bus.input.LoadingState

sealed class ButtonType {
    data class Primary(val loadingState: LoadingState? = null) : ButtonType()
    object Secondary : ButtonType()
    object Tertiary : ButtonType()
}
