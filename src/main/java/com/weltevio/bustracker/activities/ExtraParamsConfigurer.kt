/*
 * Adds a fixed version parameter and one optional name/value pair, read from a RequestConfigurer,
 * to a tracking request.
 */
package com.weltevio.bustracker.activities

import app.bus.client.mobile.core.lib.common.platform.tracking.event.RequestBuilder

internal class ExtraParamsConfigurer(
    private val configurer: RequestConfigurer
) : (RequestBuilder) -> Unit {
    override fun invoke(builder: RequestBuilder) {
        with(builder) {
            addParam("ver", "v2")
            // The pair is added only when name and value are both non-null and non-empty, so name
            // "stop" with value "" adds only ver.
            if (!configurer.name.isNullOrEmpty() && !configurer.value.isNullOrEmpty()) {
                addParam(configurer.name, configurer.value)
            }
        }
    }
}
