/*
 * Captures thirteen values when built and passes them, in constructor order, to
 * PlaceSearchScreenKt.PlaceSearchScreen on every invoke, with invoke's two arguments added as the
 * last two parameters. Because all fields are final, every invocation reuses the same stop id,
 * search status, history action, callbacks and counts; only the two invoke arguments change
 * between calls.
 */
package app.bus.place;

import app.analytics2.SpaceId;

import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchStatus;
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchViewModel;

import Nf.a_2;
import Nf.l_2;
import Nf.p_2;

public final class StopContentLambda implements p_2 {
    public final SpaceId $repository;
    public final String $stopId;
    public final PlaceSearchStatus $place;
    public final PlaceSearchViewModel.HistoryAction $placeType;
    public final l_2 $onSelect;
    public final l_2 $onCancel;
    public final a_2 $icon;
    public final l_2 $label;
    public final a_2 $primaryAction;
    public final a_2 $secondaryAction;
    public final a_2 $tertiaryAction;
    public final int $rowCount;
    public final int $columnCount;

    /**
     * Arguments are stored without checks, so a null stopId or any other null value is passed on
     * as is.
     */
    public StopContentLambda(SpaceId repository, String stopId, PlaceSearchStatus place, PlaceSearchViewModel.HistoryAction placeType, l_2 onSelect, l_2 onCancel, a_2 icon, l_2 label, a_2 primaryAction, a_2 secondaryAction, a_2 tertiaryAction, int rowCount, int columnCount) {
        this.$repository = repository;
        this.$stopId = stopId;
        this.$place = place;
        this.$placeType = placeType;
        this.$onSelect = onSelect;
        this.$onCancel = onCancel;
        this.$icon = icon;
        this.$label = label;
        this.$primaryAction = primaryAction;
        this.$secondaryAction = secondaryAction;
        this.$tertiaryAction = tertiaryAction;
        this.$rowCount = rowCount;
        this.$columnCount = columnCount;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The first invoke argument is cast to the runtime type and the second to Integer; other
        // types throw ClassCastException.
        return PlaceSearchScreenKt.PlaceSearchScreen($repository, $stopId, $place, $placeType, $onSelect, $onCancel, $icon, $label, $primaryAction, $secondaryAction, $tertiaryAction, $rowCount, $columnCount, (androidx.compose.runtime.l_2) composer, (Integer) changed);
    }
}
