/*
 * Web-view screen for the multi-factor challenge or account-upgrade flow, loading a URL taken from
 * saved state or the launch intent. onCreate finishes at once when that URL is null or empty. The
 * page then reports "done", which returns its result to the caller, or "dismiss", which just
 * closes.
 */
package com.quatador.mobile.platform.phoenix.core

import android.text.TextUtils as StringUtils
import android.content.Context
import android.content.Intent
import android.os.Bundle

open class MultiFactorAuthWebActivity : BaseWebViewActivity() {
    open var currentUrl: String? = ""
    override fun getStartUrl(): String {
        return currentUrl.toString()
    }

    override fun getFlowName(): String {
        val intent = intent
        // Any other internalType value, including none, yields the upgrade flow name.
        if ("com.quatador.mobile.platform.phoenix.core_Challenge" == intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalType")) {
            return "mfa_challenge_webview"
        }
        return "account_upgrade_webview"
    }

    override fun handleUnknownAction(context: Context, action: String?, parameters: HashMap<String?, String?>?) {
        if (!action.isNullOrEmpty()) {
            if ("done" == action && parameters != null) {
                val data = Intent()
                val result = parameters["result"]
                if (result != null) {
                    try {
                        // For example, result "2" is stored as Int 2 under EXTRA_RESULT_KEY with
                        // RESULT_OK, while "abc" throws and falls into the catch.
                        data.putExtra(EXTRA_RESULT_KEY, result.toInt())
                        setResult(RESULT_OK, data)
                        finish()
                    } catch (ex: NumberFormatException) {
                        // result code for a result that is not a number
                        setResult(-746, data)
                        finish()
                    }
                }
            } else if ("dismiss" == action) {
                finish()
            }
        }
        // Runs for every action, including after finish(), so the base class still sees "done" and
        // "dismiss".
        super.handleUnknownAction(context, action, parameters)
    }

    override fun onCreate(savedInstance: Bundle?) {
        // Saved state takes priority, so a recreated activity reloads the URL stored by
        // onSaveInstanceState instead of the launch extra.
        currentUrl = if (savedInstance != null) savedInstance.getString("saved_url") else intent.getStringExtra("extra_url")
        if (currentUrl == null || StringUtils.isEmpty(currentUrl)) {
            super.onCreate(savedInstance)
            finish()
        } else {
            super.onCreate(savedInstance)
        }
    }

    override fun onSaveInstanceState(saveInstanceState: Bundle) {
        saveInstanceState.putString("saved_url", currentUrl)
        super.onSaveInstanceState(saveInstanceState)
    }

    companion object {
        const val EXTRA_RESULT_KEY = "com.quatador.mobile.platform.phoenix.core.MultiFactorAuthWebActivity.ResultKey"
    }
}
