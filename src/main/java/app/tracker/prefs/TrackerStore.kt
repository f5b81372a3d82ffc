/*
 * Declares a store that saves four values together and exposes them as nullable reads.
 */
package app.tracker.prefs

interface TrackerStore {

    fun save(syncSettings: Long, updateTime: Long, addTracking: Boolean, region: String)
    fun getTotal(clear: Boolean): Long?

    val count: Long?

     val lastId: Long?

    val flag: Boolean?

     val name: String?
}
