package qb

import app.submodule.SubModule

/**
 * Shows the mini player while the app is in the foreground.
 */
interface ForegroundHandler : SubModule {
    fun onStart()
    fun onStop()
    fun isForeground(): Boolean
}
