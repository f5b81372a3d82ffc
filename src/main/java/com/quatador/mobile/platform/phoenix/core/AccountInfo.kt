package com.quatador.mobile.platform.phoenix.core

/**
 * Information about an account.
 */
interface AccountInfo {

    /**
     * GUID (Globally Unique Identifier) is the unique identifier for an account.
     *
     * @return The account GUID.
     */
    fun getGuid(): String?

    /**
     * @return The id token.
     */
    fun getIdToken(): String?

    /**
     * @return The device secret.
     */
    fun getDeviceSecret(): String?

    /**
     * @return The session id.
     */
    fun getSessionId(): String?
}
