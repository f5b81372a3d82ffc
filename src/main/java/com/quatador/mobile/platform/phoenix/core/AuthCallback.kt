package com.quatador.mobile.platform.phoenix.core

/**
 * onSuccess, onUpdate and onFailure each receive the Account involved.
 */
internal interface AuthCallback {
    fun onStart()
    fun onFinish()
    fun onSuccess(account: Account)
    fun onUpdate(account: Account)
    fun onFailure(account: Account)
    fun onCancel()
    fun onUrl(url: String)
    fun onReset()
}
