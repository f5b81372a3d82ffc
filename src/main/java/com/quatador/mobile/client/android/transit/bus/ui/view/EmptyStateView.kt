/*
 * Stacks a fixed-size image, a gap and up to three centred texts in one centred column whose size
 * and place come from the caller's modifier.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Icon, title and message shown where a list has nothing; empty texts are left out.
 */
@Composable
fun EmptyStateView(modifier: Modifier, iconRes: Int, title: String, message: String, actionText: String) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null contentDescription makes screen readers skip the icon.
        Image(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(12.dp))
        // With all three strings empty only the icon and the gap remain.
        if (title.isNotEmpty()) Text(title, textAlign = TextAlign.Center)
        if (message.isNotEmpty()) Text(message, textAlign = TextAlign.Center)
        // actionText is drawn as plain text with no click handler.
        if (actionText.isNotEmpty()) Text(actionText, textAlign = TextAlign.Center)
    }
}
