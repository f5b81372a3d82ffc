package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import androidx.activity.OnBackPressedCallback

// Logs that the account switcher was cancelled.
class CancelCallback(private val activity: Activity): OnBackPressedCallback(true) {
    /**
     * Logs the cancellation and finishes the activity, as back would.
     */
    override fun handleOnBackPressed() {
        Telemetry.getInstance().logEvent("phnx_account_switcher_cancelled", null)
        activity.finish()
    }

}
