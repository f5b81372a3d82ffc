/*
 * Holds one shared function that tags a tracking request with the save action value, for use
 * wherever a RequestBuilder receiver is expected.
 */
package com.weltevio.bustracker.activities

import app.bus.client.mobile.core.lib.common.platform.tracking.event.RequestBuilder
import app.bus.client.mobile.core.lib.common.platform.tracking.event.params.ParamKey

internal class SaveActionConfigurer private constructor() : (RequestBuilder) -> Unit {
    override fun invoke(receiver: RequestBuilder) {
        receiver.addKeyed(ParamKey.ACTION, "save")
    }

    companion object {
        @JvmStatic
        val instance = SaveActionConfigurer()
    }
}
