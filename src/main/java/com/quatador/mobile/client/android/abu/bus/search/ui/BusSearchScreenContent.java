/*
 * Captures the sixteen arguments of one FavoriteRoutesScreenKt.RouteSearchDialog call so it can be
 * repeated. The constructor copies each value into a final field. invoke replays them in the order
 * of the constructor parameters, appends the received composer and flags, and returns the target's
 * result.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

import Yf.c_2;

import androidx.compose.runtime.Composer;

import app.account.ReloginFlow;
import app.account.ValidateAccountUseCase;

import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyView;

// Recomposition callback that re-invokes the composable with the captured arguments.
public final class BusSearchScreenContent implements p_2 {
    /**
     * Fields are declared in a different order from the constructor and the call. Only the
     * constructor parameter order matters when adding or reordering arguments.
     */
    public final a_2 $onSubmit;
    public final l_2 $onDismiss;
    public final a_2 $searchAction;
    public final ReloginFlow $query;
    public final l_2 $onQueryChange;
    public final c_2 $searchState;
    public final BusEmptyView.EmptyState $emptyView;
    public final ValidateAccountUseCase.ValidationState $resultsState;
    public final l_2 $onResultClick;
    public final l_2 $onBack;
    public final p_2 $content;
    public final l_2 $onRetry;
    public final a_2 $onClear;
    public final l_2 $onFocus;
    /**
     * Both integers are passed through unchanged, just before the composer and flags.
     */
    public final int $$changed;
    public final int $$default;

    public BusSearchScreenContent(a_2 searchAction, ReloginFlow query, l_2 onQueryChange, c_2 searchState, BusEmptyView.EmptyState emptyView, ValidateAccountUseCase.ValidationState resultsState, l_2 onResultClick, l_2 onBack, p_2 content, l_2 onRetry, a_2 onClear, l_2 onFocus, a_2 onSubmit, l_2 onDismiss, int changed, int defaults) {
        this.$searchAction = searchAction;
        this.$query = query;
        this.$onQueryChange = onQueryChange;
        this.$searchState = searchState;
        this.$emptyView = emptyView;
        this.$resultsState = resultsState;
        this.$onResultClick = onResultClick;
        this.$onBack = onBack;
        this.$content = content;
        this.$onRetry = onRetry;
        this.$onClear = onClear;
        this.$onFocus = onFocus;
        this.$onSubmit = onSubmit;
        this.$onDismiss = onDismiss;
        this.$$changed = changed;
        this.$$default = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        return FavoriteRoutesScreenKt.RouteSearchDialog(this.$searchAction, this.$query, this.$onQueryChange, this.$searchState, this.$emptyView, this.$resultsState, this.$onResultClick, this.$onBack, this.$content, this.$onRetry, this.$onClear, this.$onFocus, this.$onSubmit, this.$onDismiss, this.$$changed, this.$$default, (Composer) composer, (Integer) flags);
    }
}
