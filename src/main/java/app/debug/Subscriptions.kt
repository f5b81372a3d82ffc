/*
 * Pairs a list of tag names with an optional list of display names.
 */
package app.debug

data class Subscriptions(val tagNames:List<String>, val displayNames:List<String>? = null)
