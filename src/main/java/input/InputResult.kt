/*
 * Pairs a text value with a flag saying whether it is valid.
 */
package input

public data class InputResult(public val text: String, public val isValid: Boolean)
