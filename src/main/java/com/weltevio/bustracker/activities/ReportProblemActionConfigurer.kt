/*
 * Holds one shared function that tags a tracking request with the report-problem icon action
 * value, for use as a RequestBuilder receiver.
 */
package com.weltevio.bustracker.activities

import app.bus.client.mobile.core.lib.common.platform.tracking.event.RequestBuilder
import app.bus.client.mobile.core.lib.common.platform.tracking.event.params.ParamKey

internal class ReportProblemActionConfigurer private constructor() : (RequestBuilder) -> Unit {
    override fun invoke(receiver: RequestBuilder) {
        receiver.addKeyed(ParamKey.ACTION, "report_problem_icon")
    }

    companion object {
        @JvmStatic
        val instance = ReportProblemActionConfigurer()
    }
}
