/*
 * Captures eleven values when built and passes them, in constructor order, to
 * BikeActivityKt.updateBikeMap on every invoke, with invoke's two arguments added at the end. The
 * fields are final, so every call reuses the same captured values and only the two invoke
 * arguments vary.
 */
package app.bike;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

import androidx.compose.runtime.q1_2;

import com.quatador.mobile.client.android.transit.bus.bike.BikeActivityKt;
import com.quatador.mobile.client.android.transit.bus.bike.BikeViewModel;

public final class ListItemContentLambda implements p_2 {
    public final q1_2 $modifier;
    public final q1_2 $title;
    public final q1_2 $subtitle;
    public final q1_2 $icon;
    public final float $alpha;
    public final p_2 $onClick;
    public final a_2 $shape;
    public final l_2 $onLongClick;
    public final BikeViewModel.BikeData $colors;
    public final l_2 $onDismiss;
    public final int $count;

    /**
     * Stores each argument unchanged with no validation; the float and int values are kept exactly
     * as given.
     */
    public ListItemContentLambda(q1_2 modifier, q1_2 title, q1_2 subtitle, q1_2 icon, float alpha, p_2 onClick, a_2 shape, l_2 onLongClick, BikeViewModel.BikeData colors, l_2 onDismiss, int count) {
        this.$modifier = modifier;
        this.$title = title;
        this.$subtitle = subtitle;
        this.$icon = icon;
        this.$alpha = alpha;
        this.$onClick = onClick;
        this.$shape = shape;
        this.$onLongClick = onLongClick;
        this.$colors = colors;
        this.$onDismiss = onDismiss;
        this.$count = count;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The casts on the two invoke arguments throw ClassCastException if the caller passes
        // other types.
        return BikeActivityKt.updateBikeMap($modifier, $title, $subtitle, $icon, $alpha, $onClick, $shape, $onLongClick, $colors, $onDismiss, $count, (androidx.compose.runtime.l_2) composer, (Integer) changed);
    }
}
