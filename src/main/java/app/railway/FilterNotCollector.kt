/*
 * Passes downstream only values whose Boolean first component is false; every value is cast to
 * Pair<Boolean, Int> first.
 */
package app.railway

import kotlinx.coroutines.flow.FlowCollector

class FilterNotCollector<T>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (!(value as Pair<Boolean, Int>).first) {
            downstream.emit(value)
        }
    }
}
