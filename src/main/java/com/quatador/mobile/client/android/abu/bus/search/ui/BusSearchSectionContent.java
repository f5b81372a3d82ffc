/*
 * Stores the fourteen arguments of one RouteSearchDialogKt.RouteSearchDialog call and replays them
 * when invoked. The constructor assigns each parameter to a matching final field. invoke passes
 * them in constructor order, followed by the composer and flags it receives, and returns the
 * target's result.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

import androidx.compose.runtime.Composer;

import app.account.ResultResponder;

import com.quatador.mobile.client.android.transit.bus.search.RouteSearchViewModel;

// Recomposition callback that re-invokes the composable with the captured arguments.
public final class BusSearchSectionContent implements p_2 {
    /**
     * Fields are declared in a different order from the constructor. The order invoke uses follows
     * the constructor, not this list.
     */
    public final a_2 $onExpand;
    public final a_2 $onDismiss;
    /**
     * Passed through unchanged as the last two int arguments before the composer.
     */
    public final int $$changed;
    public final int $$default;
    public final RouteSearchViewModel.SectionState $sectionState;
    public final p_2 $header;
    public final p_2 $body;
    public final p_2 $footer;
    public final ResultResponder $emptyView;
    public final a_2 $onItemClick;
    public final l_2 $onAction;
    public final a_2 $onCollapse;
    public final l_2 $onRefresh;
    public final a_2 $onSelect;

    public BusSearchSectionContent(RouteSearchViewModel.SectionState sectionState, p_2 header, p_2 body, p_2 footer, ResultResponder emptyView, a_2 onItemClick, l_2 onAction, a_2 onExpand, a_2 onCollapse, l_2 onRefresh, a_2 onSelect, a_2 onDismiss, int changed, int defaults) {
        this.$sectionState = sectionState;
        this.$header = header;
        this.$body = body;
        this.$footer = footer;
        this.$emptyView = emptyView;
        this.$onItemClick = onItemClick;
        this.$onAction = onAction;
        this.$onExpand = onExpand;
        this.$onCollapse = onCollapse;
        this.$onRefresh = onRefresh;
        this.$onSelect = onSelect;
        this.$onDismiss = onDismiss;
        this.$$changed = changed;
        this.$$default = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        return RouteSearchDialogKt.RouteSearchDialog(this.$sectionState, this.$header, this.$body, this.$footer, this.$emptyView, this.$onItemClick, this.$onAction, this.$onExpand, this.$onCollapse, this.$onRefresh, this.$onSelect, this.$onDismiss, this.$$changed, this.$$default, (Composer) composer, (Integer) flags);
    }
}
