package com.quatador.mobile.platform.phoenix.core

import androidx.activity.OnBackPressedCallback

// Logs that the account switcher was cancelled.
class CancelCallback: OnBackPressedCallback(true) {
    /**
     * Only logs the cancellation; it does not finish the activity.
     */
    override fun handleOnBackPressed() {
        Telemetry.getInstance().logEvent("phnx_account_switcher_cancelled", null)
    }

}
