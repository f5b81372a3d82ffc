/*
 * Supplies the generic binding service with an AccountSessionProvider that is created around the
 * running service.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Service

open class AuthenticatorService():AuthenticatorBindingService<AccountSessionProvider>() {
    override fun createService(service: Service): AccountSessionProvider {
        return AccountSessionProvider(service)
    }

}
