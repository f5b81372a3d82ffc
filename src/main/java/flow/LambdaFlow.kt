/*
 * Adapts a suspend lambda into a flow, running it on each collect call.
 */
package flow

private class LambdaFlow<T>(private val block: suspend (ExperimentResult<T>) -> Unit) : AbstractFlow<T>() {
    override suspend fun collect(collector: ExperimentResult<T>) {
        block(collector)
    }
}
