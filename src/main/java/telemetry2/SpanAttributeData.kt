/*
 * Holds one span attribute as a string key and value.
 */
package telemetry2

public data class SpanAttributeData(val key: String, val value: String)
