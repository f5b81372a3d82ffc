/*
 * Declares a type that exposes a single title string.
 */
package app.bus.contract

interface Titled {
    val title: String
}
