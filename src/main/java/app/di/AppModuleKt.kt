/*
 * Builds a Koin module whose four definitions live in the SplashActivity scope. Each object is
 * created once per scope instance and dropped with that scope. The AccountManager2 and
 * SettingsHelper factories need a Context as the first parameter, so callers must resolve them
 * with parametersOf(context).
 */
package app.di

import android.content.Context
import app.dashboard.ActivityNavigator
import app.dashboard.AnalyticsHomeTracker
import app.dashboard.HomeTracker
import app.dashboard.Navigator
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

fun getAppModule(): Module {
    return appModule
}

/**
 * The module is built once at class load, so getAppModule always returns the same instance.
 */
private val appModule: Module = module { defineModule() }

private fun Module.defineModule() {
    scope<SplashActivity> {
        scoped { params ->
            createRepository(params)
        }

        scoped { params ->
            createAccount(params)
        }

        scoped { params ->
            createContextHelper(params)
        }

        scoped { params ->
            createStore(params)
        }
    }
}

private fun Scope.createRepository(params: ParametersHolder): HomeTracker {
    return AnalyticsHomeTracker()
}

private fun Scope.createAccount(params: ParametersHolder): AccountManager2 {
    // Destructuring reads the first parameter. If it is missing or is not a Context, resolution
    // fails.
    val (context: Context) = params
    return AccountManager2.getInstance(context)
}

private fun Scope.createContextHelper(params: ParametersHolder): SettingsHelper {
    val (context: Context) = params
    return SettingsHelper(context)
}

private fun Scope.createStore(params: ParametersHolder): Navigator {
    return ActivityNavigator()
}
