package flow

/**
 * The Nothing return type lets callers treat code after collectWith as unreachable.
 */
interface SuspendFlow<T> : Flow<T> {
    // Collection never completes normally.
    override suspend fun collectWith(collector: ExperimentResult<T>): Nothing
}
