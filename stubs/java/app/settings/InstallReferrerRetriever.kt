// Stand-in: the app's hidden referrer key is not part of this tree. It is read from the system
// property "bus.referrer.key" (0 when unset), so the places request key is computed without it.
package app.settings

object InstallReferrerRetriever {
    fun referrerKey(): Long = java.lang.Long.getLong("bus.referrer.key", 0L)
}
