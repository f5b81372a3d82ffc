package com.quatador.mobile.platform.phoenix.core

/**
 * Holds the cached information of an account.
 */
internal data class CachedAccount(
    var guid: String,
    var idToken: String,
    var deviceSecret: String,
    var deviceSessionValidState: Boolean = true,
    var autoLoggedIn: Boolean = true,
)
