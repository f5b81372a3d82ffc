/*
 * Starts the in-app QR scanner on creation and stores the barcode from its result. The stored
 * barcode goes to handleQrUrl on the resume that follows. A failed scan or a missing barcode
 * finishes the activity.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.os.Bundle

open class QRInternalLinkActivity: QrSignInActivity() {
    private var scannedBarcode: String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                val barcode = data?.getStringExtra("barcode")
                if (barcode != null) {
                    // onActivityResult runs before onResume, so the stored barcode is handled in
                    // the resume that follows.
                    scannedBarcode = barcode
                } else {
                    finish()
                }
            } else {
                PhoenixUtils.Logger2.debug("QRInternalLinkActivity", "Barcode Error")
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telemetry.getInstance().logEvent("phnx_qr_in_app_scanner", null)
        val intent = Intent(this, QrScannerActivity::class.java)
        startActivityForResult(intent, RC_BARCODE_CAPTURE)
    }

    override fun onResume() {
        super.onResume()
        // The empty default means no barcode is pending. Clearing it after use means later resumes
        // do nothing until a new scan arrives.
        if (!DEFAULT_BARCODE_VALUE.equals(scannedBarcode, true)) {
            handleQrUrl(scannedBarcode)
            scannedBarcode = ""
        }
    }

    companion object {
        private const val DEFAULT_BARCODE_VALUE = ""
        private const val RC_BARCODE_CAPTURE = 2
    }
}
