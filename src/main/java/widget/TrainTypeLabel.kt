/*
 * Shows a train type name in white, 14 sp, one-line text on a rounded tag in the given colour.
 */
package widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The type of a train (its name) on a rounded tag in the type's colour. */
@Composable
fun TrainTypeLabel(modifier: Modifier, name: String, color: Color) {
    // The caller's modifier comes first, and the background is drawn before the padding, so the 4
    // dp rounded tag spans the padding around the text.
    Box(modifier.background(color, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
        // Being in sp, the size grows with the system font scale; a name too long for one line
        // ends with an ellipsis.
        Text(text = name, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
