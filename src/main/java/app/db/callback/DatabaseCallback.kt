/*
 * Lets setup code act on a SupportSQLiteDatabase; prepare does nothing unless an implementer
 * overrides it.
 */
package app.db.callback

import androidx.sqlite.db.SupportSQLiteDatabase

interface DatabaseCallback {
    fun prepare(db: SupportSQLiteDatabase) = Unit
}
