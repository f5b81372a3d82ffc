package com.quatador.mobile.platform.phoenix.core

import android.app.Service

/**
 * Creates a typed authenticator bound to the given Android Service instance.
 */
interface ServiceFactory<T : SignInAccountAuthenticator> {
    fun createService(service: Service): T
}
