/*
 * Wraps an Int as a font style with exactly two named values, Normal (0) and Italic (1), and
 * prints any other value as "Invalid".
 */
package font.match

@JvmInline
value class FontStyle @Af.a_2 private constructor(val value: Int) {

    override fun toString(): String {
        return when (this) {
            Normal -> "Normal"
            Italic -> "Italic"
            else -> "Invalid"
        }
    }

    companion object {
        val Normal = FontStyle(0)
        val Italic = FontStyle(1)
    }
}
