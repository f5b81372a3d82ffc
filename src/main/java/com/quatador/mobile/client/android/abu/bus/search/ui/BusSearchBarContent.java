/*
 * Holds every argument of one RouteSearchScreenKt.RouteSearchScreenEntry call so the same call can
 * be made again. The constructor stores the fourteen values in final fields. invoke forwards them
 * in constructor order, adds the composer and flags it receives, and returns whatever the target
 * returns.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.e_2;

import com.quatador.mobile.client.android.transit.bus.search.KeyboardMode;

// Recomposition callback that re-invokes the composable with the captured arguments.
public final class BusSearchBarContent implements p_2 {
    public final a_2 $onSearch;
    public final a_2 $onClear;
    public final e_2 $modifier;
    /**
     * These three integers are not read here. They are passed through unchanged as the target's
     * last int arguments, after content and before the composer.
     */
    public final int $$changed;
    public final int $$changed1;
    public final int $$default;
    public final KeyboardMode $searchInput;
    public final int $maxResults;
    public final String $hint;
    public final boolean $enabled;
    public final Float $weight;
    public final a_2 $onChange;
    public final l_2 $trailing;
    public final p_2 $content;

    public BusSearchBarContent(e_2 modifier, KeyboardMode searchInput, int maxResults, String hint, boolean enabled, Float weight, a_2 onChange, a_2 onSearch, a_2 onClear, l_2 trailing, p_2 content, int changed, int changed1, int defaults) {
        this.$modifier = modifier;
        this.$searchInput = searchInput;
        this.$maxResults = maxResults;
        this.$hint = hint;
        this.$enabled = enabled;
        this.$weight = weight;
        this.$onChange = onChange;
        this.$onSearch = onSearch;
        this.$onClear = onClear;
        this.$trailing = trailing;
        this.$content = content;
        this.$$changed = changed;
        this.$$changed1 = changed1;
        this.$$default = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        return RouteSearchScreenKt.RouteSearchScreenEntry(this.$modifier, this.$searchInput, this.$maxResults, this.$hint, this.$enabled, this.$weight, this.$onChange, this.$onSearch, this.$onClear, this.$trailing, this.$content, this.$$changed, this.$$changed1, this.$$default, (Composer) composer, (Integer) flags);
    }
}
