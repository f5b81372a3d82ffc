package com.quatador.mobile.platform.phoenix.core

/**
 * Reports an operation's completion: either success, or failure with an integer error code.
 */
interface ResultCallback {

    fun onSuccess()

    fun onError(errorCode: Int)
}
