/*
 * Web view screen for a QR sign-in URL taken from the EXTRA_QR_URL extra. It is locked to portrait
 * and uses a separate layout on API 26 and 27.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import resources.LayoutIds

open class QRWebviewActivity : BaseWebViewActivity() {

    override fun getFlowName(): String {
        return pageName
    }

    open val pageName: String
        get() = LOG_TAG

    override fun getStartUrl(): String? {
        return qrUrl
    }

    /**
     * Read from the intent on each access, so a missing extra gives a null start URL.
     */
    open val qrUrl: String?
        get() = intent.getStringExtra(EXTRA_QR_URL)

    override fun setDefaultContentView() {
        if(isAndroidOreo) {
            setContentLayout(LayoutIds.qrWebviewOreo)
        } else {
            setContentLayout(LayoutIds.qrWebview)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // lock the screen to portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
    }

    open val isAndroidOreo: Boolean
        get() = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27 // Build.VERSION_CODES.O || Build.VERSION_CODES.O_MR1

    companion object {
        const val EXTRA_QR_URL = "com.quatador.mobile.platform.phoenix.core.QRWebviewActivity.qrarurl"
        const val LOG_TAG = "QRWebviewActivity"
    }
}
