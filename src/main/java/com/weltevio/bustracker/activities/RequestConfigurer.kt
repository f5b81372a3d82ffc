/*
 * Builds tracking parameters for the route activity by setting its source and passing itself to
 * ExtraParamsConfigurer, which reads name and value.
 */
package com.weltevio.bustracker.activities

import app.bus.client.mobile.core.lib.common.platform.tracking.event.params.ParamsBuilder

internal class RequestConfigurer(
    private val activity: RouteActivityV2,
    val name: String?,
    val value: String?,
) : (ParamsBuilder) -> Unit {
    override fun invoke(builder: ParamsBuilder) {
        with(builder) {
            // The source is read when invoke runs, not when this object is built.
            setSource(activity.source)
            extraParams(ExtraParamsConfigurer(this@RequestConfigurer))
        }
    }
}
