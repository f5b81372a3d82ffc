/*
 * Builds a RouteGroup2 with id 0, named from ResourceIds2.T2.
 */
package app.transit.favorites

import android.content.Context
import app.resources2.ResourceIds2

fun Context.createDefault(): RouteGroup2 {
    val name = getString(ResourceIds2.T2)
    return RouteGroup2(id = 0, name = name)
}
