/*
 * Turns an upstream flow of pairs into a flow of their Int second components by wrapping every
 * collector in MappedCollector.
 */
package app.railway

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow(
    private val upstream: Flow<Pair<Boolean, Int>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MappedCollector(collector))
    }
}
