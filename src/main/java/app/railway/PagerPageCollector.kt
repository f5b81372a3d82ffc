/*
 * Treats each emitted Int as an index into stations and hands that station to the callback held in
 * pageState. The callback is read again on every emit, so a replaced callback applies to the next
 * value. An index outside stations throws.
 */
package app.railway

import androidx.compose.runtime.State
import app.train.TrainStation
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.FlowCollector

class PagerPageCollector(
    private val pageState: State<(TrainStation) -> Unit>,
    private val stations: ImmutableList<TrainStation>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        pageState.value(stations[value])
    }
}
