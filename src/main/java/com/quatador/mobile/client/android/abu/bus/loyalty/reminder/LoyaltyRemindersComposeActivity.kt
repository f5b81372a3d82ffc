/*
 * Hosts a Compose screen: after the base activity's onCreate runs, it sets the window content to
 * reminderContent from ComposableSingletons.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder

import android.os.Bundle
import androidx.activity.compose.setContent
import loyalty.reminder.ComposableSingletons
import base.BaseComposeActivity

class LoyaltyRemindersComposeActivity : BaseComposeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ComposableSingletons.reminderContent()
        }
    }
}
