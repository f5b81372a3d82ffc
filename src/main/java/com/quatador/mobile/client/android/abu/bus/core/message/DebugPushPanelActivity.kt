/*
 * Hosts a Compose screen: after the base activity's setup, its whole content is whatever
 * PushPanelComposables.debugPanelContent renders.
 */
package com.quatador.mobile.client.android.abu.bus.core.message

import android.os.Bundle
import app.base.BaseActivity
import androidx.activity.compose.setContent
import app.debug.PushPanelComposables

class DebugPushPanelActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = PushPanelComposables.debugPanelContent)
    }

    companion object
}
