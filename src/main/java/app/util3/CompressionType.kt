package app.util3

/**
 * Enum representing different types of compression strategies that can be applied.
 */
enum class CompressionType { Normal, Deflate, GZip }
