package service

import app.submodule.PctFeed
import app.submodule.PctHelper

/**
 * The podcast service's data: the discover feed and the play records.
 */
interface ServiceModule : PctFeed {
    fun deleteAllPlayRecords()

    fun getDataApiClient(): DataApiClient

    override fun getHelper(): PctHelper = getDataApiClient()
}
