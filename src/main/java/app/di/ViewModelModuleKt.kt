/*
 * Registers DashboardViewModel with Koin's viewModel DSL and builds it from four injected
 * parameters. getViewModelModule always returns the same module value.
 */
package app.di

import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

fun getViewModelModule(): Module {
    return viewModelModule
}

private val viewModelModule: Module = module { defineViewModel() }

private fun Module.defineViewModel() {
    viewModel { params ->
        createViewModel(this, params)
    }
}

private fun createViewModel(scope: Scope, params: ParametersHolder): app.dashboard.DashboardViewModel {
    // Parameters are read by position, so callers must pass integratedListId, hlIntegratedListId,
    // the account manager and the UI controller in exactly this order.
    val (
        integratedListId: String,
        hlIntegratedListId: String,
        accountManager: AccountManager2,
        uiController: app.dashboard2.DashboardUIController
    ) = params
    return app.dashboard.DashboardViewModel(integratedListId, hlIntegratedListId, accountManager, uiController)
}
