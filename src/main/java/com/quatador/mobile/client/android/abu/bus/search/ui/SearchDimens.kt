/*
 * Holds one shared spacing value, 16 dp, for the search screen's Compose layouts.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import androidx.compose.ui.unit.dp

internal object SearchDimens {
    val padding = 16.dp
}
