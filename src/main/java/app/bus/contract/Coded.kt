/*
 * Declares a type that exposes a single integer code.
 */
package app.bus.contract

interface Coded {
    val code: Int
}
