/*
 * Draws an empty-state screen in Compose and fills a BusEmptyView with error content.
 * BusEmptyViewContent stacks an icon, a title, an optional subtitle and an optional button in a
 * ConstraintLayout, with each row anchored below the one before it. StateEmptyView turns the
 * resource ids of a BusEmptyView.State into strings and passes them to BusEmptyViewContent, and a
 * click reports that same state back to the caller. showErrorState checks isAuthFailure and
 * chooses one of two label sets, which it feeds through the view's builder chain.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import app.bus.input.ItemLabelIds
import app.bus.input.SecondaryLabelIds
import app.resources2.ResourceIds
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography
import app.util3.isAuthFailure
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView

@Composable
fun BusEmptyViewContent(
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int = ResourceIds.emptyIcon,
    title: String = "",
    subtitle: String = "",
    buttonText: String = "",
    onButtonClick: (() -> Unit)? = null
) {
    ConstraintLayout(modifier = modifier) {
        // All four refs are created on every pass, but the subtitle and button refs are attached
        // to a composable only when their text is non-empty.
        val (lImageView, lTitleView, lSubtitleView, lButton) = createRefs()
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.width(120.dp).wrapContentHeight().constrainAs(lImageView) {
                // Centered horizontally, placed near the top of the parent
                linkTo(parent.start, parent.top, parent.end, parent.bottom, verticalBias = 0.1f)
            },
            contentScale = ContentScale.FillWidth
        )
        Text(
            text = title,
            style = LocalBusTypography.current.body.copy(
                letterSpacing = (-0.32).sp,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                color = LocalBusColors.current.textPrimary
            ),
            modifier = Modifier.constrainAs(lTitleView) {
                start.linkTo(parent.start)
                // The title hangs 16dp below the image. Because the image has a 0.1 vertical bias,
                // the whole stack starts near the top of the parent.
                top.linkTo(lImageView.bottom, 16.dp)
                end.linkTo(parent.end)
            }.wrapContentHeight(),
            textAlign = TextAlign.Center
        )
        // An empty subtitle, which is the default, leaves out the whole row, so no view is bound
        // to lSubtitleView.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                style = LocalBusTypography.current.body.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    color = LocalBusColors.current.textSecondary
                ),
                modifier = Modifier.constrainAs(lSubtitleView) {
                    start.linkTo(parent.start)
                    top.linkTo(lTitleView.bottom, 8.dp)
                    end.linkTo(parent.end)
                },
                textAlign = TextAlign.Center
            )
        }
        if (buttonText.isNotEmpty()) {
            BusButton(
                modifier = Modifier.constrainAs(lButton) {
                    start.linkTo(parent.start)
                    // The button anchors to whichever text row is actually laid out. With no
                    // subtitle, lSubtitleView has no composable, so the button goes 24dp below the
                    // title instead.
                    top.linkTo(if (subtitle.isNotEmpty()) lSubtitleView.bottom else lTitleView.bottom, 24.dp)
                    end.linkTo(parent.end)
                },
                text = buttonText,
                buttonSpec = ButtonSpec(
                    size = EmptyViewSizes.CompactSizes
                )
            ) {
                // With a null onButtonClick, a tap does nothing.
                onButtonClick?.invoke()
            }
        }
    }
}

@Composable
fun StateEmptyView(
    modifier: Modifier = Modifier,
    state: BusEmptyView.State,
    callback: (BusEmptyView.State) -> Unit
) {
    // A null buttonResId becomes an empty string, and BusEmptyViewContent then hides the button.
    val buttonText = state.buttonResId?.let { stringResource(it) } ?: ""

    BusEmptyViewContent(
        modifier = modifier,
        iconRes = state.iconResId,
        title = stringResource(id = state.titleResId),
        subtitle = stringResource(id = state.subtitleResId),
        buttonText = buttonText,
        onButtonClick = { callback(state) }
    )
}

/**
 * Only the auth-failure branch sets action text and a click handler, so callback can run only in
 * that case. The other branch shows an icon, a title and a subtitle with no action.
 */
fun BusEmptyView.showErrorState(throwable: Throwable, callback: () -> Unit) {
    if (isAuthFailure(throwable)) {
        // Auth failure
        val labelIds = ItemLabelIds
        builder()
            .withIconRes(labelIds.subtitleResId)
            .withTitle(context.getString(labelIds.hintResId))
            .withSubtitle(context.getString(labelIds.countResId))
            .withActionText(context.getString(labelIds.titleResId))
            .withOnActionClick { callback() }
            .show()
            .apply()
    } else {
        // Other errors
        val labelIds = SecondaryLabelIds
        builder()
            .withIconRes(labelIds.headerResId)
            .withTitle(context.getString(labelIds.emptyResId))
            .withSubtitle(context.getString(labelIds.footerResId))
            .show()
            .apply()
    }
}
