/*
 * Builds a scrollable Compose introduction screen for widgets: a headline with a badge, icon-led
 * feature rows, section titles and descriptions, and pairs of preview images, with an optional
 * button pinned at the bottom. WidgetIntroductionScreen puts the pieces together and passes each
 * helper a string or drawable resource id, plus the top gap where the helper takes one. The
 * isLoading flag is read twice. It controls both the button overlay and the matching extra space
 * at the end of the scrolling content, so the last content can still scroll clear of the button.
 * BottomSpacer keeps both areas clear of the navigation bar.
 */
package settings

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import bus.theme.LocalBusTypography
import bus.theme.LocalColorScheme
import bus.theme.textStyles as labelFontFamily
import com.quatador.mobile.client.android.transit.bus.ui.view.BusButton

/**
 * Called under the scrolling content and under the pinned button, so both reserve the same bottom
 * height and stay aligned on every API level.
 */
@Composable
private fun BottomSpacer() {
    // API 30+ follows the navigation bar inset; older versions use a fixed gap
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    } else {
        Spacer(Modifier.height(48.dp))
    }
}

/**
 * The scroll Column and the button Column are siblings in one Box. The button is drawn second, so
 * it overlays the content. onButtonClicked goes straight to the button's onClick.
 */
@Composable
fun WidgetIntroductionScreen(isLoading: Boolean, onButtonClicked: () -> Unit) {
    // The 24dp horizontal padding sits on the Box, so the content and the overlaid button share
    // the same side edges.
    Box(
        modifier = Modifier
            .padding(horizontal = 24.dp),
    ) {
        // The content must scroll because the two image rows alone are 380dp tall each, at least
        // 760dp before any text.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp, bottom = 24.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(id = ResourceIds2.mobile_Widget_introduction_welcome_title),
                    modifier = Modifier.padding(end = 8.dp),
                    color = LocalColorScheme.current.textPrimary,
                    fontSize = LocalBusTypography.current.headline.fontSize,
                    fontWeight = FontWeight.Bold,
                )
                // Badge next to the headline
                Box(
                    modifier = Modifier
                        .background(LocalColorScheme.current.colorSoftPrimary, RoundedCornerShape(8.dp)),
                ) {
                    // The badge text uses the label size and labelFontFamily, an alias of
                    // textStyles, in the primary color on the soft primary rounded background.
                    Text(
                        text = stringResource(ResourceIds2.mobile_Widget_introduction_welcome_desc),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = LocalColorScheme.current.primary,
                        fontSize = LocalBusTypography.current.label.fontSize,
                        fontFamily = labelFontFamily,
                    )
                }
            }
            Text(
                text = stringResource(ResourceIds2.mobile_what_is_widget_title),
                modifier = Modifier
                    .padding(top = 8.dp),
                color = LocalColorScheme.current.textSecondary,
                fontSize = LocalBusTypography.current.body.fontSize,
            )
            // Each helper's space argument becomes its top padding, so the caller sets the gaps
            // here: 24dp before this title, then 14dp and 20dp before the two feature rows.
            SectionTitle(ResourceIds2.mobile_what_is_widget_features_title, 24.dp)
            IconLeadingText(ResourceIds.widget_lock_screen_widget, ResourceIds2.mobile_widget_feature_1, 14.dp)
            IconLeadingText(ResourceIds.widget_family_widget, ResourceIds2.mobile_widget_feature_2, 20.dp)
            // 30dp gives this section a wider gap after the feature rows than the lock screen
            // section gets after the first image pair, which is 24dp.
            SectionTitle(ResourceIds2.mobile_widget_feature_home_screen, 30.dp)
            SectionDescription(ResourceIds2.mobile_widget_feature_mini_widget)
            DuoImages(ResourceIds.widget_home_screen_narrow_width, ResourceIds.widget_home_screen_narrow_width_favorite)
            SectionTitle(ResourceIds2.mobile_widget_feature_lock_screen, 24.dp)
            SectionDescription(ResourceIds2.mobile_widget_feature_lock_screen_widget_size)
            DuoImages(ResourceIds.widget_lock_screen_circle, ResourceIds.widget_lock_screen_circle_with_line)
            // Get started

            SectionTitle(ResourceIds2.mobile_widget_get_started_title, space = 24.dp)

            // The extra space mirrors the overlay below. The Column's 24dp bottom padding plus
            // this 36dp equals the 60dp button box, and BottomSpacer matches the one under the
            // button, so the last title can scroll fully above it.
            if (isLoading) {
                Spacer(Modifier.height(36.dp))
                BottomSpacer()
            }
        }

        // button
        if (isLoading) {
            // Aligned to BottomCenter of the Box, so it stays fixed while the Column above scrolls
            // underneath.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
            ) {
                // The fixed 60dp height is the figure the 36dp spacer plus 24dp padding in the
                // content reproduce; the button is centered inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                ){
                    BusButton(
                        modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                        text = stringResource(id = ResourceIds2.mobile_widget_settings_button_text),
                        onClick = onButtonClicked
                    )
                }
                BottomSpacer()
            }
        }
    }
}

/**
 * Each image takes weight(1f), so the two split the row width equally after the 6dp gap. Both are
 * forced to 380dp tall. Null content descriptions make accessibility services skip them. The 12dp
 * top gap is fixed, not set by the caller.
 */
@Composable
private fun DuoImages(
    leftImageId: Int,
    rightImageId: Int,
) {
    Row(
        modifier = Modifier.padding(top = 12.dp),
    ) {
        Image(
            painter = painterResource(id = leftImageId),
            contentDescription = null,
            modifier = Modifier
                .height(380.dp)
                .weight(1f),
        )
        Spacer(Modifier.width(6.dp))
        Image(
            painter = painterResource(id = rightImageId),
            contentDescription = null,
            modifier = Modifier
                .height(380.dp)
                .weight(1f),
        )
    }
}

/**
 * widgetIconId is a drawable resource and text a string resource. space is the top padding chosen
 * by the caller. The icon's circle uses a fixed color literal, not a theme color, with 4dp inner
 * padding. The 12dp start padding separates the text from the icon.
 */
@Composable
private fun IconLeadingText(
    widgetIconId: Int,
    text: Int,
    space: Dp,
) {
    Row(
        modifier = Modifier.padding(top = space),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .background(Color(0xFFF1F1F5), CircleShape)
                .padding(4.dp),
        ) {
            Image(
                painter = painterResource(id = widgetIconId),
                contentDescription = null,
            )
        }
        Text(
            text = stringResource(text),
            modifier = Modifier
                .padding(start = 12.dp),
            color = LocalColorScheme.current.textSecondary,
            fontSize = LocalBusTypography.current.body.fontSize,
            lineHeight = LocalBusTypography.current.body.lineHeight,
        )
    }
}

/**
 * Always uses a fixed 8dp top gap, so it sits close under the SectionTitle before it. Size and
 * line height come from the theme's body style.
 */
@Composable
private fun SectionDescription(text: Int) {
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(top = 8.dp),
        color = LocalColorScheme.current.textSecondary,
        fontSize = LocalBusTypography.current.body.fontSize,
        lineHeight = LocalBusTypography.current.body.lineHeight,
    )
}

/**
 * title is a string resource id. space is its top padding, which is how the screen sets the gap
 * before each section.
 */
@Composable
private fun SectionTitle(title: Int, space: Dp) {
    Text(
        text = stringResource(title),
        modifier = Modifier.padding(top = space),
        color = LocalColorScheme.current.textPrimary,
        fontSize = LocalBusTypography.current.title.fontSize,
        fontWeight = FontWeight.Bold,
    )
}
