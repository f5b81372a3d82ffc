/*
 * Captures fourteen values when built and passes them, in constructor order, to
 * BikeActivityKt.updateBikeContent each time invoke runs, with invoke's two arguments added as the
 * last two parameters. Every field is final, so repeated invocations reuse the same captured
 * values and only the two invoke arguments change between calls.
 */
package app.bike;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

import androidx.compose.runtime.q1_2;
import androidx.compose.ui.e_2;

import com.quatador.mobile.client.android.transit.bus.bike.BikeActivityKt;

public final class CardContentLambda implements p_2 {
    public final e_2 $modifier;
    public final q1_2 $title;
    public final q1_2 $body;
    public final q1_2 $trailing;
    public final boolean $enabled;
    public final p_2 $onClick;
    public final q1_2 $leading;
    public final q1_2 $footer;
    public final a_2 $shape;
    public final l_2 $onSelect;
    public final l_2 $onDismiss;
    public final int $rowCount;
    public final int $columnCount;
    public final int $spacing;

    /**
     * Each argument is stored as given with no checks, so a null reaches the target call
     * unchanged.
     */
    public CardContentLambda(e_2 modifier, q1_2 title, q1_2 body, q1_2 trailing, boolean enabled, p_2 onClick, q1_2 leading, q1_2 footer, a_2 shape, l_2 onSelect, l_2 onDismiss, int rowCount, int columnCount, int spacing) {
        this.$modifier = modifier;
        this.$title = title;
        this.$body = body;
        this.$trailing = trailing;
        this.$enabled = enabled;
        this.$onClick = onClick;
        this.$leading = leading;
        this.$footer = footer;
        this.$shape = shape;
        this.$onSelect = onSelect;
        this.$onDismiss = onDismiss;
        this.$rowCount = rowCount;
        this.$columnCount = columnCount;
        this.$spacing = spacing;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The first argument is cast to the runtime type and the second to Integer; an argument of
        // any other type throws ClassCastException before updateBikeContent runs.
        return BikeActivityKt.updateBikeContent($modifier, $title, $body, $trailing, $enabled, $onClick, $leading, $footer, $shape, $onSelect, $onDismiss, $rowCount, $columnCount, $spacing, (androidx.compose.runtime.l_2) composer, (Integer) changed);
    }
}
