/*
 * Builds a rounded, bordered, clickable input row. trainInput turns plain strings into a Text slot
 * and hands it to trainInputField, which lays out the title, that slot and an optional trailing
 * icon from left to right. trainInput also replaces the semantics of the whole field with one
 * combined description. Screen readers therefore announce the title, the shown text and a string
 * resource as a single item.
 */
package railway.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import bus.theme.LocalColorScheme

/**
 * The style is chosen from content, not from displayedContent. With content "" and hint "Select",
 * the text "Select" is drawn in hintStyle.
 */
@Composable
fun trainInput(modifier: Modifier = Modifier, title: String, hint: String, content: String, @DrawableRes trailingId: Int?, @StringRes accessibilityId: Int, onClick: () -> Unit) {
    // The context resolves accessibilityId to text while composing.
    val context = LocalContext.current
    // The hint is shown in place of empty content.
    val displayedContent = content.ifEmpty { hint }
    // With title "From", content "" and hint "Select", the description becomes "From Select "
    // followed by the resolved string. clearAndSetSemantics drops the semantics of the children,
    // including the title's own description set in trainInputField.
    val setAccessibilityText: SemanticsPropertyReceiver.() -> Unit = {
        contentDescription = "$title $displayedContent ${context.getString(accessibilityId)}"
    }
    trainInputField(
        modifier = modifier.clearAndSetSemantics(setAccessibilityText),
        title = title,
        content = {
            Text(
                modifier = it,
                text = displayedContent,
                style = if (content.isNotEmpty()) TrainInputDefaults.contentStyle else TrainInputDefaults.hintStyle
            )
        },
        trailingId = trailingId,
        onClick = onClick
    )
}

/**
 * hint defaults to the title. minHeight only sets the corner radius of the shape; the row's
 * minimum height stays 56.dp whatever value is passed.
 */
@Composable
fun trainInputField(
    modifier: Modifier = Modifier,
    title: String,
    hint: String = title,
    minHeight: Dp = TrainInputDefaults.iconSize,
    content: @Composable RowScope.(Modifier) -> Unit = {},
    @DrawableRes trailingId: Int?,
    onClick: () -> Unit
) {
    // Surface clips its content to the shape, so the click ripple from the Row stays inside the
    // rounded outline. The 2.dp border takes its color from the theme.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(minHeight),
        border = BorderStroke(2.dp, LocalColorScheme.current.inputBorder)
    ) {
        // SpaceBetween pushes the title to the start and the icon to the end, with the weighted
        // content between them.
        Row(
            modifier = Modifier
                .clickable { onClick() }
                .heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The title is read out as the hint by accessibility services.
            Text(
                modifier = Modifier
                    .padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
                    .semantics { contentDescription = hint },
                text = title,
                style = TrainInputDefaults.titleStyle
            )
            // weight(1f) gives the slot all the width the title and icon leave free. The slot must
            // apply this modifier to receive it.
            content(Modifier.weight(1f))
            // The icon is drawn only when a drawable id is given. It has no description, so it
            // adds nothing for screen readers.
            trailingId?.let {
                // This local shadows the function's modifier parameter. Only end padding is
                // applied, which keeps the icon off the right edge.
                val modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 24.dp, bottom = 0.dp)
                Icon(
                    painter = painterResource(it),
                    contentDescription = null,
                    modifier = modifier,
                    tint = LocalColorScheme.current.inputIcon
                )
            }
        }
    }
}
