/*
 * Exposes notification messages as a cold flow that, on each collection, loads the messages once
 * and emits them as a single list.
 */
package app.notificationcenter

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.bus.BusDatabase
import app.bus.Notifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class NotificationCenterViewModel(application: Application) : AndroidViewModel(application) {
    val messages: Flow<List<Notifier.NotificationMessage>> = flow {
        // the database is opened and closed again before the messages are read
        val db = BusDatabase.openBusDatabase(application)
        db.close()

        // A new Notifier is built on each collection, so none is shared between collectors.
        val notifier = Notifier(application)

        val messages = notifier.loadMessages()
        emit(messages)
    }
}
