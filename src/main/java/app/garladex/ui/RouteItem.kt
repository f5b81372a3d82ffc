/*
 * Declares the id, title and subtitle a route row exposes.
 */
package app.garladex.ui

interface RouteItem {
    val id: Int
    val title: String
    val subtitle: String
}
