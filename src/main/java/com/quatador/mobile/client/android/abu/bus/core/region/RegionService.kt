/*
 * Runs the region check through RegionRetrofit and reports failures to analytics. A call that
 * fails outright reports code 999 and returns null. An HTTP error reports its status code but
 * still returns the response body, which Retrofit leaves null for unsuccessful responses.
 */
package com.quatador.mobile.client.android.abu.bus.core.region

import oathanalytics.AnalyticsSender
import app.network.retrofit.RegionRetrofit
import network.HttpRequestBuilder
import app.util3.sendCheckUserRegionEvent
import com.quatador.mobile.client.android.abu.bus.model.Region

class RegionService {

    suspend fun fetchRegionInfo(): Region? {
        val result = RegionRetrofit.checkRegionAllowed()

        return if (result.isSuccess) {
            val response = result.getOrThrow()

            if (!response.isSuccessful) {
                reportError(response.code())
            }
            response.body()
        } else {
            reportError(999)
            null
        }
    }

    // Logs a failed region check request
    private fun reportError(code: Int) {
        // Each report is an error event in category api for a GET request, sent through
        // sendCheckUserRegionEvent.
        val request = HttpRequestBuilder().apply {
            setSender(AnalyticsSender)
            type = "error"
            category = "api"
            this.code = code.toString()
            method = "get"
            url = "https://gateway.example/api/v1/gql/saved_query?namespace=utility&version=v1&id=region-block-check"
        }
        sendCheckUserRegionEvent(request)
    }
}
