/*
 * Shows the loyalty reminder screen by setting its Compose content once the base activity's own
 * creation steps have run.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder

import android.os.Bundle
import androidx.activity.compose.setContent
import loyalty.reminder.ComposableSingletons
import app.base.BaseActivity

class LoyaltyRemindersActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ComposableSingletons.reminderContent()
        }
    }
}
