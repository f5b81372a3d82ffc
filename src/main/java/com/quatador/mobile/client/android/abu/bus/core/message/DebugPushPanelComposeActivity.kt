/*
 * Shows the debug push panel as a full-screen activity by setting its Compose content from
 * PushPanelComposables after the base activity's onCreate runs.
 */
package com.quatador.mobile.client.android.abu.bus.core.message

import android.os.Bundle
import androidx.activity.compose.setContent
import app.debug.PushPanelComposables
import base.BaseComposeActivity

class DebugPushPanelComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            PushPanelComposables.debugPanelContent()
        }
    }

    companion object {
    }
}
