/*
 * The full preference set in the preference server's form: stop favourites, route favourites and
 * tracked buses, each as its own remote group.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup

data class RemotePreference(
    val stop: RemoteStopGroup,
    val route: RemoteRouteGroup,
    val bus: RemoteBusGroup,
)
