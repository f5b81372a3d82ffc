/*
 * Declares three region constants, with no behaviour attached here.
 */
package app.settings

enum class Region2 {
    Taichung,
    Taipei,
    Taiwan,
}
