/*
 * Holds two composable lambdas for the place picker's top bar. titleLambda draws the picker title
 * as medium-weight 18sp text. iconLambda builds a BusTopAppBar with a custom navigation-icon style
 * and passes titleLambda as its leading content, so the title is drawn inside that bar.
 */
package com.quatador.mobile.client.android.abu.bus.place

import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import app.bus.style.BarStyle
import app.bus.style.BusTopAppBar
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.Color

object PlacePickerComposables {
    val titleLambda: @Composable (Modifier) -> Unit = {
        Text(
            text = stringResource(ResourceIds2.placePickerTitle),
            fontSize = 18.sp,
            color = Color.Unspecified,
            fontWeight = FontWeight.Medium
        )
    }
    val iconLambda: @Composable () -> Unit = {
        BusTopAppBar(
            BarStyle.Custom(ResourceIds.placePickerNavigationIcon),
            leadingContent = PlacePickerComposables.titleLambda
        )
    }
}
