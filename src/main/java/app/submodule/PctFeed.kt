package app.submodule

/**
 * Supplies the discover feed of the podcast server.
 */
interface PctFeed : SubModule {
    fun getHelper(): PctHelper?

    fun refresh() {}
}
