/*
 * Forwards the incoming redirect's data URI to AuthActivity, clearing activities above an existing
 * instance and reusing it if it is on top, and lets subclasses reshape the intent before launch.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class BaseRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val startIntent = Intent(this, AuthActivity::class.java)
        startIntent.data = intent.data
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        finish()
        startActivity(buildRedirectIntent(startIntent))
    }

    abstract fun buildRedirectIntent(intent: Intent): Intent
}
