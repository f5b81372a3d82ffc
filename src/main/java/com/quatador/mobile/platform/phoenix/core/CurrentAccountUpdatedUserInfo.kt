/*
 * Immutable value holding the old and new current-account strings passed to account-update
 * listeners.
 */
package com.quatador.mobile.platform.phoenix.core

data class CurrentAccountUpdatedUserInfo(val oldCurrentAccount: String, val newCurrentAccount: String)
