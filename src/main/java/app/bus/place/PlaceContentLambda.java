/*
 * Captures eleven values when built and passes them, in constructor order, to
 * PlacePickerScreenKt.PlacePickerScreen on every invoke, with invoke's two arguments added at the
 * end. The fields are final, so each call reuses the same captured state, navigator, callbacks and
 * sizes.
 */
package app.bus.place;

import app.map.PlaceData;
import app.routeplanning.AutocompleteController;

import Nf.l_2;
import Nf.p_2;

import androidx.compose.ui.e_2;

import Yf.c_2;

public final class PlaceContentLambda implements p_2 {
    public final e_2 $modifier;
    public final PlaceData $state;
    public final c_2 $navigator;
    public final boolean $enabled;
    public final l_2 $onBack;
    public final l_2 $onForward;
    public final p_2 $onPlaceSelected;
    public final AutocompleteController $theme;
    public final l_2 $onDismiss;
    public final int $widthDp;
    public final int $heightDp;

    /**
     * Stores every argument unchanged; null or out-of-range values are not rejected here.
     */
    public PlaceContentLambda(e_2 modifier, PlaceData state, c_2 navigator, boolean enabled, l_2 onBack, l_2 onForward, p_2 onPlaceSelected, AutocompleteController theme, l_2 onDismiss, int widthDp, int heightDp) {
        this.$modifier = modifier;
        this.$state = state;
        this.$navigator = navigator;
        this.$enabled = enabled;
        this.$onBack = onBack;
        this.$onForward = onForward;
        this.$onPlaceSelected = onPlaceSelected;
        this.$theme = theme;
        this.$onDismiss = onDismiss;
        this.$widthDp = widthDp;
        this.$heightDp = heightDp;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // Casting the two invoke arguments throws ClassCastException if they are not the runtime
        // type and Integer.
        return PlacePickerScreenKt.PlacePickerScreen($modifier, $state, $navigator, $enabled, $onBack, $onForward, $onPlaceSelected, $theme, $onDismiss, $widthDp, $heightDp, (androidx.compose.runtime.l_2) composer, (Integer) changed);
    }
}
