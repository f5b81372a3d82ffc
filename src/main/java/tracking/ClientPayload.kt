/*
 * Builds an HTTP request from a duplicate-routes event, keeping its type, with category "client".
 */
package tracking

import events.DuplicateRoutesEvent
import network.HttpRequestBuilder

fun buildClientPayload(event: DuplicateRoutesEvent): HttpRequestBuilder = HttpRequestBuilder().apply {
    type = event.type
    category = "client"
}
