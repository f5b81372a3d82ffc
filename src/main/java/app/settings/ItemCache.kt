/*
 * Lazily fills a process-wide SparseArray of transfer info providers from the bus database and
 * looks entries up by comma-separated ids. The first load or lookup on an empty cache opens the
 * database; clear empties it so the next call reloads.
 */
package app.settings

import android.content.Context
import android.util.SparseArray
import app.bus.BusDatabase
import app.transit.TransferInfoProvider
import app.transit.TransitSystem

object ItemCache {
    private var items = SparseArray<TransferInfoProvider>()

    fun clear() = items.clear()

    fun loadItems(context: Context): SparseArray<TransferInfoProvider> {
        if (items.size() == 0) {
            // The database is closed by use once its providers have been copied, even if copying
            // throws.
            BusDatabase.openBusDatabaseForUse(context).use { db ->
                copyItems(items, BusDatabase.getStationProviders(db))
            }
        }

        return items
    }

    fun getItemsByIds(ids:String?, context: Context): List<TransferInfoProvider>? {
        if (ids.isNullOrEmpty()) {
            return null
        }

        if (items.size() == 0) {
            loadItems(context)
        }

        // Example: "3,7" returns providers 3 and 7, silently dropping ids not in the cache; a
        // non-numeric id throws NumberFormatException.
        return ids.split(",")
            .mapNotNull { items[it.toInt()] }
    }

    private fun copyItems(dst:SparseArray<TransferInfoProvider>, src:SparseArray<out TransferInfoProvider>) {
        for (index in 0 until src.size()) {
            val key = src.keyAt(index)
            dst.append(src.keyAt(index), src.get(key))
        }
    }

    fun getDisplayOrder(id: Int): Int{
        return TransitSystem.fromId(id).labelRes
    }
}
