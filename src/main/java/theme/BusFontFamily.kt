package theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import app.resources.FontResources

/** The app's own typeface for route names and keys. */
val BusFontFamily = FontFamily(Font(FontResources.regular))
