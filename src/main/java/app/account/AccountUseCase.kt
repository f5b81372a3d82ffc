/*
 * Contract for starting an interactive login from an activity and for reading the current account,
 * by default through the application context.
 */
package app.account

import android.app.Activity
import android.content.Context
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import context.ApplicationContextRegistry

interface AccountUseCase {
    fun startLogin(activity: Activity?, onReady: (String) -> Unit, onError: (String) -> Unit)
    fun getCurrentAccount(context: Context = ApplicationContextRegistry.applicationContext): c2_2?
}
