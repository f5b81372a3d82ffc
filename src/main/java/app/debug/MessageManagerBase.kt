/*
 * Declares the three steps every message manager provides: initialize with a context, register,
 * and create the notification filter.
 */
package app.debug

import android.content.Context
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter

abstract class MessageManagerBase {
    abstract fun initialize(context: Context)
    abstract fun register()
    abstract fun createNotificationFilter(): ShadowfaxFCMNotificationFilter

    companion object
}
