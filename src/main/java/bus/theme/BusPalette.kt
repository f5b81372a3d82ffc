/*
 * Holds the fixed colors that lightScheme and darkScheme refer to by name. Every value is a 32-bit
 * ARGB literal with alpha FF, so every color is fully opaque.
 */
package bus.theme

import androidx.compose.ui.graphics.Color

object BusPalette {

    private val royalBlue = Color(0xFF3553B9)
    private val skyBlue = Color(0xFF4692ED)
    private val teal = Color(0xFF097361)
    private val slate = Color(0xFF3DA493)
    private val forest = Color(0xFF016590)
    private val sage = Color(0xFF329FCD)
    private val rose = Color(0xFFCC4213)
    private val sand = Color(0xFFF25F0D)
    val white = Color(0xFFFFFFFF)

    /**
     * These colors and white are the public values the schemes can use; the object and all of its
     * colors are created once, on first access to BusPalette.
     */
    val paleYellow = Color(0xFFF0F3F5)
    val cream = Color(0xFFFDE7EA)
    val slateBlue = Color(0xFF5B636A)
    val coral = Color(0xFFB0B9C1)
    val navy = Color(0xFF232A31)
    val olive = Color(0xFF6E7780)
    val red = Color(0xFFFF520D)
    val peach = Color(0xFFEB0F29)
    val grayLight = Color(0xFFE0E4E9)
    val black = Color(0xFF000000)
    val charcoal = Color(0xFF101518)
    val violet = Color(0xFF2C363F)
    val steel = Color(0xFF52050E)
    val blush = Color(0xFFC7CDD2)
    val silver = Color(0xFF979EA8)
    val orange = Color(0xFFFD6100)
    val gray = Color(0xFF464E56)
    val salmon = Color(0xFFFF5257)
    val indigo = Color(0xFF1D2228)
    val lightOrange = Color(0xFFF5F8FA)
}
