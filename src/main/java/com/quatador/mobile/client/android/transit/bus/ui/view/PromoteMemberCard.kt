/*
 * Fills the available space with a box painted in the given ARGB colour, the close button pinned
 * top right and the content column centred. The card keeps no state: each button only forwards its
 * tap to the matching lambda.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A full-screen card inviting the user to join the membership: image, title, description and two
 * buttons; with [closable] a close button in the corner calls [onClose].
 */
@Composable
fun PromoteMemberCard(
    @ColorInt background: Int,
    @DrawableRes image: Int,
    title: String,
    description: String,
    positiveText: String,
    negativeText: String,
    closable: Boolean,
    onPositive: () -> Unit,
    onNegative: () -> Unit,
    onClose: () -> Unit,
) {
    // padding follows background, so the colour covers the whole box while the close button and
    // content are inset by 24 dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(background))
            .padding(24.dp)
    ) {
        // When closable is false the card has no close control, and only the two buttons offer a
        // way out.
        if (closable) {
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) {
                Text("✕")
            }
        }
        // Drawn after the close button, so where the two overlap this column sits on top.
        Column(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A null content description makes screen readers skip the image.
            Image(painter = painterResource(image), contentDescription = null, modifier = Modifier.size(120.dp))
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(description, fontSize = 16.sp, textAlign = TextAlign.Center)
            // The row does not fill the width, so it wraps the two buttons and the column centres
            // it; the negative button comes first, on the left in left-to-right layouts.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The Secondary spec sets the decline button apart from the accept button, which
                // uses BusButton's default spec.
                BusButton(
                    text = negativeText,
                    buttonSpec = ButtonSpec(ButtonType.Secondary),
                    onClick = onNegative
                )
                BusButton(text = positiveText, onClick = onPositive)
            }
        }
    }
}
