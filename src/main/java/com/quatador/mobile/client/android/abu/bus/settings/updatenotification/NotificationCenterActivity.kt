/*
 * Shows a Compose notification-centre screen. Messages are read from the view model as
 * lifecycle-aware state and handed to showScreen with openExternalBrowserSafely as the link
 * callback, and every resume logs an Updates screen view.
 */
package com.quatador.mobile.client.android.abu.bus.settings.updatenotification

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.notificationcenter.NotificationCenterViewModel
import app.notificationcenter.showScreen
import app.util3.openExternalBrowserSafely
import app.util3.yi13nSendScreenView

class NotificationCenterActivity : BaseActivity() {

    private val viewModel by viewModels<NotificationCenterViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen starts with an empty list. It only gets messages once the flow emits
            // while the activity is at least STARTED.
            val messages = viewModel.messages.collectAsStateWithLifecycle(initialValue = emptyList())
            showScreen(messages, this::openExternalBrowserSafely)
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.Updates) {
            setSpaceId(SpaceId.Updates)
        }
    }
}
