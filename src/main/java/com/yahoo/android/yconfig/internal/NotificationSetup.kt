/*
 * Registers, at construction, one push notification filter that matches the path "YConfig" and the
 * value "notification_trigger". On devices whose manufacturer is Amazon the filter goes to the ADM
 * module with admListener; on all others it goes to the FCM module with fcmListener. Only the
 * listener for the chosen platform is handed on.
 */
package com.yahoo.android.yconfig.internal

import android.content.Context
import android.os.Build
import com.quatador.mobile.shadowfax.adm.ADMNotificationListenerConfig
import com.quatador.mobile.shadowfax.adm.ShadowfaxADM
import com.quatador.mobile.shadowfax.adm.ShadowfaxADMNotificationFilter
import com.quatador.mobile.shadowfax.fcm.FCMNotificationListenerConfig
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCM
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter

class NotificationSetup(private val mContext: Context, fcmListener: ShadowfaxFCMNotificationFilter.INotificationListener, admListener: ShadowfaxADMNotificationFilter.INotificationListener) {
    companion object {
        /**
         * Case-insensitive match, read once when the companion is initialised, so every instance
         * in the process picks the same branch.
         */
        private val isAmazon = "Amazon".equals(Build.MANUFACTURER, true)
    }

    init {
        if (isAmazon) {
            val filter = ShadowfaxADMNotificationFilter()
            filter.withNextPath("YConfig")
            filter.withEqual("notification_trigger")
            // Matching ADM notifications are delivered to admListener.
            filter.setNotificationListener(admListener)
            val admConfig: ADMNotificationListenerConfig = ADMNotificationListenerConfig.Builder()
                    .addNotificationFilter(filter)
                    .build()
            // The module is created from the built config, so the filter must be fully set before
            // build.
            ShadowfaxADM.getInstance(mContext).createNotificationModule(admConfig, 1)
        } else {
            val filter = ShadowfaxFCMNotificationFilter()
            filter.withNextPath("YConfig")
            filter.withEqual("notification_trigger")
            // Matching FCM notifications are delivered to fcmListener.
            filter.setNotificationListener(fcmListener)
            val fcmConfig: FCMNotificationListenerConfig = FCMNotificationListenerConfig.Builder()
                    .addNotificationFilter(filter)
                    .build()
            ShadowfaxFCM.getInstance(mContext).createNotificationModule(fcmConfig, 1)
        }
    }
}
