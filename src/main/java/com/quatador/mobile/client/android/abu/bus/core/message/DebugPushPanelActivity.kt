package com.quatador.mobile.client.android.abu.bus.core.message

import android.os.Bundle
import app.base.BaseActivity
import app.compose.AccountBroadcastReceiver
import app.debug.PushPanelComposables

class DebugPushPanelActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen's only content is the push panel composable, set right after the base
        // activity is created.
        AccountBroadcastReceiver.setContent(this, content = PushPanelComposables.Lambdas.panel())
    }

    companion object
}
