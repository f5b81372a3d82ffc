@file:JvmName("RouteGroupKt")

package com.quatador.mobile.client.android.abu.bus.model

import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

/** The favourite route groups once they are loaded; null while they are not. */
fun PreferenceResult<List<RouteGroup>>?.toRouteGroup(): List<RouteGroup>? =
    this?.takeIf { it.status == PreferenceStatus.Loaded }?.data
