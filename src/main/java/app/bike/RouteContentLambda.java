/*
 * Captures fourteen values when built and passes them, in constructor order, to
 * BikeActivityKt.updateBikeScreenLayout on every invoke, with invoke's two arguments added as the
 * last two parameters. The fields are final, so repeated calls reuse the captured values and only
 * the two invoke arguments differ.
 */
package app.bike;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

import androidx.compose.runtime.q1_2;

import com.quatador.mobile.client.android.transit.bus.bike.BikeActivityKt;

public final class RouteContentLambda implements p_2 {
    public final q1_2 $modifier;
    public final q1_2 $title;
    public final q1_2 $subtitle;
    public final boolean $enabled;
    public final p_2 $onClick;
    public final q1_2 $icon;
    public final q1_2 $trailing;
    public final l_2 $onDismiss;
    public final l_2 $onSelect;
    public final a_2 $shape;
    public final l_2 $onCancel;
    public final l_2 $onRetry;
    public final int $width;
    public final int $height;

    /**
     * Each argument is stored as given; changing the order here or in the call at invoke would
     * pass values to the wrong parameters.
     */
    public RouteContentLambda(q1_2 modifier, q1_2 title, q1_2 subtitle, boolean enabled, p_2 onClick, q1_2 icon, q1_2 trailing, l_2 onDismiss, l_2 onSelect, a_2 shape, l_2 onCancel, l_2 onRetry, int width, int height) {
        this.$modifier = modifier;
        this.$title = title;
        this.$subtitle = subtitle;
        this.$enabled = enabled;
        this.$onClick = onClick;
        this.$icon = icon;
        this.$trailing = trailing;
        this.$onDismiss = onDismiss;
        this.$onSelect = onSelect;
        this.$shape = shape;
        this.$onCancel = onCancel;
        this.$onRetry = onRetry;
        this.$width = width;
        this.$height = height;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The first invoke argument is cast to the runtime type and the second to Integer; a
        // mismatch throws ClassCastException.
        return BikeActivityKt.updateBikeScreenLayout($modifier, $title, $subtitle, $enabled, $onClick, $icon, $trailing, $onDismiss, $onSelect, $shape, $onCancel, $onRetry, $width, $height, (androidx.compose.runtime.l_2) composer, (Integer) changed);
    }
}
