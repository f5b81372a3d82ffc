/*
 * Each bind calls createService on this service and returns the resulting wrapper's iBinder,
 * exposing an authenticator of type T.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class AuthenticatorBindingService<T : SignInAccountAuthenticator> : Service(), ServiceFactory<T> {

    override fun onBind(intent: Intent?): IBinder? {
        val serviceWrapper = createService(this)
        return serviceWrapper.iBinder
    }
}
