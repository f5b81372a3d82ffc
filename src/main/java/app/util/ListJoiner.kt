/*
 * Joins list items into a string, with an optional item limit and truncation marker, and drops
 * nulls into a list presized to the full length.
 */
@file:Suppress("unused")

package app.util

private fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
	when {
		transform != null -> append(transform(element))
		// A null element also matches this nullable check.
		element is CharSequence? -> append(element)
		element is Char -> append(element)
		else -> append(element.toString())
	}
}

fun <T : Any> List<T?>.filterNotNull() : List<T> {
	return filterNotNullTo(ArrayList<T>(this.size))
}

private fun <T, A : Appendable> List<T>.joinTo(
	buffer: A,
	separator: CharSequence,
	prefix: CharSequence,
	postfix: CharSequence,
	limit: Int,
	truncated: CharSequence,
	transform: ((T) -> CharSequence)?
): A {
	buffer.append(prefix)
	var count = 0
	for (element in this) {
		// The separator is appended before the limit check, so limit 2 on [a, b, c] gives "a, b,
		// ..." with the defaults.
		if (++count > 1) buffer.append(separator)
		if (limit in 0..<count) break
		buffer.appendElement(element, transform)
	}
	// With limit 0 on [a] the result is "..."; on an empty list count stays 0 and no marker is
	// added.
	if (limit in 0..<count) buffer.append(truncated)
	buffer.append(postfix)
	return buffer
}

fun <T> List<T>.joinToString(
	separator: CharSequence = ", ",
	prefix: CharSequence = "",
	postfix: CharSequence = "",
	limit: Int = -1,
	truncated: CharSequence = "...",
	transform: ((T) -> CharSequence)? = null
): String {
	return joinTo(StringBuilder(), separator, prefix, postfix, limit, truncated, transform).toString()
}
