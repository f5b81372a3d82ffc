/*
 * Redirect activity that returns the received intent unchanged as its redirect.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent

class RedirectUriReceiverActivity : BaseRedirectActivity() {

    override fun buildRedirectIntent(intent: Intent): Intent {
        return intent
    }

}
