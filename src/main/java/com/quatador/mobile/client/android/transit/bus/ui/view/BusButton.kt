/*
 * Draws a pill-shaped Material 3 button in one of three styles picked by the ButtonType inside a
 * ButtonSpec. BusButton reads the spec, builds the matching colours with parseButtonColor, and
 * hands the label to the private content composables. Only the Primary style forwards its
 * loadingState, which ButtonContentWithLoading uses to place an 18 dp spinner before or after the
 * text. selectColor keeps that spinner the same colour as the label in both enabled and disabled
 * states.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.input.LoadingState
import theme.LocalBusColorScheme
import bus.theme.LocalBusTypography
import app.util3.toSp
import app.ui2.BusMangoLoader

// Core composable to render the button based on the ButtonSpec type
@Composable
fun BusButton(
    modifier: Modifier = Modifier,
    text: String,
    buttonSpec: ButtonSpec = ButtonSpec(ButtonType.Primary(), EmptyViewSizes.RegularSizes, true),
    onClick: () -> Unit = {}
) {
    // Extract parameters from ButtonSpec
    val buttonType = buttonSpec.buttonType
    val buttonSize = buttonSpec.size
    val enable = buttonSpec.enable
    // The colours are built once here and used twice: as the button's own colours and through
    // selectColor for the spinner, so both always agree.
    val defaultButtonColors = parseButtonColor(buttonType)
    // A 100 percent corner size sets each corner radius to half the shorter side, which gives a
    // full pill shape at any height.
    val buttonShape = MaterialTheme.shapes.small.copy(CornerSize(percent = 100))

    // Render button based on type
    when (buttonType) {
        is ButtonType.Primary -> {
            // Every branch takes the button height from horizontalPadding and the horizontal
            // content padding from iconSpacing. Changing either field resizes all three styles.
            val buttonModifier = modifier.height(buttonSize.horizontalPadding)
            val buttonContentPadding = PaddingValues(horizontal = buttonSize.iconSpacing)
            
            Button(
                modifier = buttonModifier,
                enabled = enable,
                shape = buttonShape,
                colors = defaultButtonColors,
                contentPadding = buttonContentPadding,
                onClick = { onClick() }
            ) {
                // Primary is the only branch that passes loadingState. When that value is null,
                // the content is plain text.
                ButtonContentWithLoading(
                    text = text,
                    size = buttonSize,
                    color = selectColor(defaultButtonColors, enable),
                    loadingState = buttonType.loadingState
                )
            }
        }
        
        is ButtonType.Secondary -> {
            val buttonModifier = modifier.height(buttonSize.horizontalPadding)
            val buttonContentPadding = PaddingValues(horizontal = buttonSize.iconSpacing)
            // An enabled border reuses the secondary text colour so the outline matches the label.
            // A disabled border uses its own border colour instead.
            val borderColor = if (enable) {
                LocalBusColorScheme.current.secondaryButton1TextActive
            } else {
                LocalBusColorScheme.current.secondaryButton1BorderDisabled
            }
            
            OutlinedButton(
                modifier = buttonModifier,
                enabled = enable,
                shape = buttonShape,
                colors = defaultButtonColors,
                border = BorderStroke(2.dp, borderColor),
                contentPadding = buttonContentPadding,
                onClick = { onClick() },
            ) {
                // The outlined style shows text only and has no loading slot.
                ButtonContentText(
                    text = text,
                    size = buttonSize
                )
            }
        }
        
        is ButtonType.Tertiary -> {
            val buttonModifier = modifier.height(buttonSize.horizontalPadding)
            val buttonContentPadding = PaddingValues(horizontal = buttonSize.iconSpacing)
            
            // onClick is passed directly here, while the other branches wrap it in a lambda. Both
            // forms call the same function once per click.
            TextButton(
                modifier = buttonModifier,
                enabled = enable,
                shape = buttonShape,
                colors = defaultButtonColors,
                contentPadding = buttonContentPadding,
                onClick = onClick
            ) {
                // No loadingState is passed, so it defaults to null and this call always takes the
                // text-only path.
                ButtonContentWithLoading(
                    text = text,
                    size = buttonSize,
                    color = selectColor(defaultButtonColors, enable)
                )
            }
        }
    }
}

// Button text composable
@Composable
private fun ButtonContentText(
    text: String,
    size: EmptyViewSizes
) {
    // Only letterSpacing is changed on the theme's button style. The explicit fontSize and
    // lineHeight arguments below override the style's own values.
    val textStyle = LocalBusTypography.current.buttonText.copy(letterSpacing = 0.1.sp)
    // The font size comes from verticalPadding and the line height from spacing, both converted by
    // toSp. maxLines = 1 cuts long labels to one line.
    Text(
        text = text,
        modifier = Modifier,
        fontSize = size.verticalPadding.toSp(),
        fontWeight = size.fontWeight,
        textAlign = TextAlign.Center,
        lineHeight = size.spacing.toSp(),
        maxLines = 1,
        style = textStyle
    )
}

// Content composable with loading indicator support
@Composable
private fun ButtonContentWithLoading(
    text: String,
    size: EmptyViewSizes,
    color: Color,
    loadingState: LoadingState? = null
) {
    // A null state skips the Row entirely and renders the bare label.
    if (loadingState == null) {
        ButtonContentText(text = text, size = size)
    } else {
        Row(
            modifier = Modifier.wrapContentWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // LoadingStart puts the spinner to the left of the text and LoadingEnd puts it to the
            // right. Any other value shows only the text inside the centred Row.
            if (loadingState == LoadingState.LoadingStart) {
                Loading(color = color)
                // The 4 dp gap sits between the spinner and the text on whichever side the spinner
                // appears.
                Spacer(modifier = Modifier.width(4.dp))
            }
            
            ButtonContentText(text = text, size = size)
            
            if (loadingState == LoadingState.LoadingEnd) {
                Spacer(modifier = Modifier.width(4.dp))
                Loading(color = color)
            }
        }
    }
}

// Loading indicator composable
@Composable
private fun Loading(
    color: Color = LocalBusColorScheme.current.primaryButtonTextActive
) {
    // The same number sets both width and height, so the loader fills an 18 × 18 dp square.
    val defaultSpinnerSize = 18
    BusMangoLoader(
        modifier = Modifier
            .wrapContentWidth()
            .height(defaultSpinnerSize.dp)
            .width(defaultSpinnerSize.dp),
        color = color
    )
}

// Helper function to select color based on enabled state
private fun selectColor(buttonColors: ButtonColors, enabled: Boolean): Color {
    // This picks the colour the way the Material button does for its own content. For example, a
    // disabled Primary spinner gets primaryButtonTextDisabled.
    return if (enabled) buttonColors.contentColor else buttonColors.disabledContentColor
}

// Parse button colors based on button type and the current color scheme
@Composable
private fun parseButtonColor(buttonType: ButtonType): ButtonColors {
    val colorScheme = LocalBusColorScheme.current
    val buttonColors = when (buttonType) {
        is ButtonType.Primary -> {
            // Primary sets all four colours, giving distinct filled backgrounds for the enabled
            // and disabled states.
            ButtonDefaults.buttonColors(
                containerColor = colorScheme.primaryButtonBgActive,
                contentColor = colorScheme.primaryButtonTextActive,
                disabledContainerColor = colorScheme.primaryButtonBgDisabled,
                disabledContentColor = colorScheme.primaryButtonTextDisabled
            )
        }
        
        is ButtonType.Secondary -> {
            // Only the content colours are set here, so the container keeps the library's outlined
            // default.
            ButtonDefaults.outlinedButtonColors(
                contentColor = colorScheme.secondaryButton1TextActive,
                disabledContentColor = colorScheme.secondaryButton1TextDisabled
            )
        }
        
        is ButtonType.Tertiary -> {
            // Filled-button colours are used but with a transparent container in both states,
            // leaving only the text visible. The text uses the same colours as Secondary.
            ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = colorScheme.secondaryButton1TextActive,
                disabledContainerColor = Color.Transparent,
                disabledContentColor = colorScheme.secondaryButton1TextDisabled
            )
        }
    }
    
    return buttonColors
}
