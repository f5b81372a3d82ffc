/*
 * Koin modules, fetched again from the app's getters on every read.
 */
package di

import app.di.getAppModule
import app.di.getViewModelModule
import org.koin.core.module.Module

val appModule: Module
    get() = getAppModule()

val dataModule: Module
    get() = getViewModelModule()
