package app.pageconfig

/**
 * Optional parts of the podcast screens that the host app turns on.
 */
class PctFeatures(shareEnabled: Boolean) {
    class Share(val enabled: Boolean)
    class PlayerFeatures(val isPlayButtonEnabled: Boolean)

    val share = Share(shareEnabled)
    val playerFeatures = PlayerFeatures(false)
}
