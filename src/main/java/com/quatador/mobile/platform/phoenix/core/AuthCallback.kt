/*
 * Callback interface through which an auth flow reports sign-in, results, URLs and resets.
 */
package com.quatador.mobile.platform.phoenix.core

internal interface AuthCallback {
    fun onSignIn()
    fun onFinish()
    fun onSuccess(account: Account2)
    fun onUpdate(account: Account2)
    fun onFailure(account: Account2)
    fun onCancel()
    fun onUrl(url: String)
    fun onReset()
}
