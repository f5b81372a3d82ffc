package settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import bus.theme.LocalColorScheme
import kotlinx.collections.immutable.ImmutableList as ItemList
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.quatador.mobile.client.android.transit.bus.ui.view.ChoiceDialogWithSelection

// This file contains composable functions used for drawing the various settings items.

// ----- base settings elements
/**
 * Composes the login tile on the settings main page
 * @param onClick onClick callback for login tile click
 */
@Composable
fun SettingsLoginItem(onClick: () -> Unit) {
    // Clickable comes before padding, so the click and ripple area includes the padded border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(SettingsDefaults.horizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painter = painterResource(id = app.resources2.R.drawable.ic_baseline_account_box_24),
            contentDescription = stringResource(id = app.resources2.R.string.txt_log_in),
            modifier = Modifier.size(SettingsDefaults.rowHeight)
            )
        Column(
            modifier = Modifier.padding(start = SettingsDefaults.horizontalPadding),
        ) {
            Text(
                text = stringResource(id = app.resources2.R.string.txt_log_in),
                color = SettingsDefaults.accountTitleTextColor,
                fontSize = SettingsDefaults.titleFontSize
            )
            Text(
                text = stringResource(id = app.resources2.R.string.desc_log_in),
                modifier = Modifier.padding(top = 8.dp),
                color = SettingsDefaults.accentColor,
                fontSize = SettingsDefaults.subtitleFontSize
            )
        }
    }
}

/**
 * Composes a settings main page tile with a title and small text subtitle
 * @param title tile title
 * @param subtitle tile subtitle. No subtitle if it is not set
 * @param onClick onClick callback
 */
@Composable
fun SettingsTextItem(title: String, subtitle: String? = null, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(SettingsDefaults.horizontalPadding),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsTextTitle(title)
        // A null subtitle renders the title alone with no empty gap.
        subtitle?.let {
            SettingsTextSummary(it)
        }
    }
}

/**
 * Composes a templated settings tile summary text.
 * @param summary String for summary text
 */
@Composable
private fun SettingsTextSummary(summary: String) {
    // Summaries may run to ten lines before ellipsizing, while titles stop at three.
    Text(
        text = summary,
        color = SettingsDefaults.secondaryTextColor,
        fontSize = SettingsDefaults.bodyFontSize,
        overflow = TextOverflow.Ellipsis,
        maxLines = 10,
    )
}

/**
 * Composes a templated settings tile title text.
 * @param title String for title text
 */
@Composable
private fun SettingsTextTitle(title: String) {
    Text(
        text = title,
        color = SettingsDefaults.primaryTextColor,
        fontSize = SettingsDefaults.headlineFontSize,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
    )
}

/**
 * Composes the account info item for account setting page on the settings activity
 * @param accountImage Url for account image
 * @param accountDisplayName string to be displayed for account info
 * @param accountUserName string as the sub title of the account info
 * @param onClick onClick callback
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun SettingsAccountInfoItem(accountImage: String, accountDisplayName: String, accountUserName: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(SettingsDefaults.horizontalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Inspection mode skips the Glide request entirely and keeps the same circular size as the
        // loaded image.
        if (LocalInspectionMode.current) {
            // previews draw a plain circle instead of loading the image
            Box(modifier = Modifier
                .size(SettingsDefaults.rowHeight)
                .clip(CircleShape)
                .background(color = Color.Gray))
        } else {
            // The same icon is shown while loading and on failure, so an empty or unreachable URL
            // still gives a filled avatar slot.
            GlideImage(
                model = accountImage,
                contentDescription = accountDisplayName,
                modifier = Modifier.size(SettingsDefaults.rowHeight),
                loading = placeholder(app.resources2.R.drawable.ic_baseline_account_box_24),
                failure = placeholder(app.resources2.R.drawable.ic_baseline_account_box_24),
                requestBuilderTransform = { it.circleCrop() }
            )
        }
        Column(
            modifier = Modifier
                .padding(start = SettingsDefaults.horizontalPadding),
        ) {
            Text(
                text = accountDisplayName,
                color = SettingsDefaults.accountTitleTextColor,
                fontSize = SettingsDefaults.titleFontSize
            )
            Text(
                text = accountUserName,
                modifier = Modifier.padding(top = 8.dp),
                color = SettingsDefaults.accentColor,
                fontSize = SettingsDefaults.subtitleFontSize
            )
        }
    }
}

/**
 * Composes a section header.
 * @param name String for section name
 */
@Composable
fun SettingsCategory(name: String) {
    // Top and bottom are derived from the horizontal padding. A 16.dp base, for example, gives
    // 24.dp above and 8.dp below, so the header sits closer to its own items.
    Text(
        text = name,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SettingsDefaults.horizontalPadding,
                top = SettingsDefaults.horizontalPadding * 1.5f,
                end = SettingsDefaults.horizontalPadding,
                bottom = SettingsDefaults.horizontalPadding * 0.5f),
        color = MaterialTheme.colorScheme.primary,
        fontSize = SettingsDefaults.captionFontSize
    )
}

/**
 * Composes a settings tile with a checkbox.
 * Use for on/off settings.
 * @param title String for title text
 * @param subtitle String for small text below title text
 * @param checked Boolean setting to preselect a default.
 * @param onCheckedChange callback function for when checkbox is toggled on/off.
 */
@Composable
fun SettingsCheckboxItem(title: String,
                         subtitle: String?,
                         checked: Boolean,
                         onCheckedChange: (Boolean) -> Unit) {
    // Keyed on checked, so this state resets whenever the caller passes a new value and is never
    // changed here. The box only flips after the caller handles onCheckedChange and recomposes
    // with the new value.
    val checkedState by remember(checked) { mutableStateOf(checked) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = { onCheckedChange(!checkedState) })
            .padding(
                horizontal = SettingsDefaults.horizontalPadding,
                vertical = SettingsDefaults.horizontalPadding,
            ),
        verticalAlignment = Alignment.Top
    ) {
        // Weight takes the width left after the checkbox, so long titles wrap instead of pushing
        // the box off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = SettingsDefaults.horizontalPadding)
        ) {
            // primary text
            SettingsTextTitle(title)
            subtitle?.let {
                SettingsTextSummary(it)
            }
        }
        // With onCheckedChange null and enabled false, the box draws state only. Both toggle paths
        // send the inverse of the currently shown value.
        Checkbox(
            checked = checkedState,
            onCheckedChange = null,
            modifier = Modifier
                .wrapContentWidth()
                .align(Alignment.CenterVertically)
                .padding(SettingsDefaults.horizontalPadding)
                .clickable(onClick = { onCheckedChange(!checkedState)}),
            enabled = false, // clicks are handled by the clickable modifier
            colors = CheckboxDefaults.colors(
                checkedColor = LocalColorScheme.current.checkboxPrimary,
                uncheckedColor = LocalColorScheme.current.text_secondary
            )
        )
    }
}

/**
 * Composes single-selection list settings tile.
 * Tile shows the title and subtitle, and clicking on it opens a selection dialog with positive and negative buttons.
 * @param title String for title text
 * @param subtitle String for small text below title text
 * @param dialogTitle String for dialog title text
 * @param options ItemList of items shown in the dialog
 * @param selectedIndex Int for index for past selected item
 * @param positiveText String for positive button text
 * @param negativeText String for negative button text
 * @param onDismissRequest callback function receiving the selected index when the selection dialog is dismissed with a selection.
 */
@Composable
fun SettingsListDialogItem(title: String, subtitle: String? = null, dialogTitle: String, options: ItemList<String>, selectedIndex: Int, positiveText: String = stringResource(id = app.resources2.R.string.txt_positive_button), negativeText: String = stringResource(id = app.resources2.R.string.txt_negative_button), onDismissRequest: (Int?) -> Unit) {
    // Plain remember, so an open dialog survives recomposition but is closed again once the
    // composition is rebuilt.
    var isDialogOpen by remember { mutableStateOf(false) }
    if (isDialogOpen) {
        // The two false flags are passed positionally, so their meaning depends on the
        // ChoiceDialogWithSelection parameter order.
        ChoiceDialogWithSelection(dialogTitle,
            positiveText,
            negativeText,
            false,
            options,
            selectedIndex,
            false,
            onDismiss = {
                isDialogOpen = false
                if (it != null && it != -1) {
                    onDismissRequest(it)
                }
            }
        )
    }
    // Clicking the tile only opens the dialog; the chosen index reaches the caller through
    // onDismissRequest.
    SettingsTextItem(
        title = title,
        subtitle = subtitle,
        onClick = { isDialogOpen = true })
}
