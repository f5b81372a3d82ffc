/*
 * Shows the QR scan instructions and closes when the close button is pressed. Each time the screen
 * is created, it stores false under show_qr_instruction_flow.
 */
package com.quatador.mobile.platform.phoenix.core

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import resources.LayoutIds
import resources.ViewIds

open class QRScanInfoActivity : QrSignInActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.qrScanInfo)
        val closeButton = findViewById<AppCompatImageView>(ViewIds.scanInfoCloseButton)
        // Written when the screen opens, not when it closes.
        AuthUtils.AppLockPrefs.putPhoenixBoolean(this, "show_qr_instruction_flow", false)
        closeButton.setOnClickListener { handleCloseClick(this, it) }
    }

    /**
     * Finishes the activity.
     *
     * This listener will be invoked on a press to the ViewIds.scanInfoCloseButton
     */
    @Suppress("UNUSED_PARAMETER")
    private fun handleCloseClick(activity: QRScanInfoActivity, view: View) {
        activity.finish()
    }
}
