/*
 * Carries a favorite route, a from-history flag and one of three view modes as one immutable
 * value.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import app.model.FavoriteRoute

internal data class RouteSearchDialogPayload(
    val favoriteRoute: FavoriteRoute,
    val fromHistory: Boolean,
    val type: ViewMode,
) {
    enum class ViewMode {
        Detail,
        TimeTable,
        Map,
    }
}
