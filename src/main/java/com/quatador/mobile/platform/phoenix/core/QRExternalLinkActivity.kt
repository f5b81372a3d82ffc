/*
 * On each resume, logs an event and hands the intent's data URI, if there is one, to handleQrUrl.
 */
package com.quatador.mobile.platform.phoenix.core

open class QRExternalLinkActivity : QrSignInActivity() {

    override fun onResume() {
        super.onResume()
        Telemetry.getInstance().logEvent("phnx_qr_external_scanner", null)
        val uri = intent.data
        uri?.let {
            val qrUrl = it.toString()
            handleQrUrl(qrUrl)
        }
    }
}
