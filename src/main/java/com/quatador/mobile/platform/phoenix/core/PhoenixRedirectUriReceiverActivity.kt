/*
 * Passes the incoming redirect intent through unchanged to BaseRedirectActivity.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent

class PhoenixRedirectUriReceiverActivity: BaseRedirectActivity() {
    override fun buildRedirectIntent(intent: Intent): Intent {
        return intent
    }
}
