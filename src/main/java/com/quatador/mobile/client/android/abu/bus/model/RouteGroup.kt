/*
 * Groups Route objects under an id and name, both possibly null.
 */
package com.quatador.mobile.client.android.abu.bus.model

import app.model.Route

data class RouteGroup(val routes : List<Route>, val id: Int?, val name : String?)
