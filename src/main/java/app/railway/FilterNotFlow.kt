/*
 * Wraps an upstream flow of flag-and-number pairs so that each collector receives only the pairs
 * whose flag is false, by routing them through FilterNotCollector.
 */
package app.railway

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterNotFlow(
    private val upstream: Flow<Pair<Boolean, Int>>,
) : Flow<Pair<Boolean, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Int>>) {
        upstream.collect(FilterNotCollector(collector))
    }
}
