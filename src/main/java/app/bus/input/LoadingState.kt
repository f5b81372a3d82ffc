package app.bus.input

/**
 * Represent the loading state.
 */
enum class LoadingState {
    /**
     * Only two states exist; no idle or error state is represented.
     */
    LoadingStart,
    LoadingEnd
}
