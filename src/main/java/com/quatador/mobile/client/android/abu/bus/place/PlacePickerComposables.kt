package com.quatador.mobile.client.android.abu.bus.place

import androidx.compose.ui.res.stringResource
import T0.w_2
import S.o1_2
import app.bus.style.BarStyle
import app.bus.style.BusTopAppBar
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import androidx.compose.runtime.Composable
import androidx.compose.ui.e_2
import M0.C_2
import m0.u0_2

object PlacePickerComposables {
    /**
     * Title text for the place picker bar, at font size 18.
     */
    val titleLambda: @Composable (e_2) -> Unit = {
        o1_2.b(
            text = stringResource(ResourceIds2.placePickerTitle),
            fontSize = w_2.h(18),
            color = u0_2.b.h(),
            fontWeight = C_2.b.b()
        )
    }
    /**
     * Top app bar with the picker navigation icon, using titleLambda as its title.
     */
    val iconLambda: @Composable () -> Unit = {
        BusTopAppBar(
            BarStyle.Custom(ResourceIds.placePickerNavigationIcon),
            title = PlacePickerComposables.titleLambda
        )
    }
}
