/*
 * Converts at most the first 200 stack frames into a JSON list of strings.
 */
package serialization

public fun JsonSerializer.stackTraceToJson(elements: Array<StackTraceElement>): String {
    val list = elements.take(200)
        .map(StackTraceElement::toString)
        .toList()

    return toJson(list, List::class.java)
}
