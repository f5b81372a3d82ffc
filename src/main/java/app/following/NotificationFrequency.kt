/*
 * Frequency names read with valueOf must match these constants exactly.
 */
package app.following

enum class NotificationFrequency { NEVER, ALWAYS, SOMETIMES, UNKNOWN }
