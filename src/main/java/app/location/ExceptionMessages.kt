/*
 * Returns the exception's message; a null exception gives null.
 */
package app.location

fun messageOf(e: Exception?): String? = e?.message
