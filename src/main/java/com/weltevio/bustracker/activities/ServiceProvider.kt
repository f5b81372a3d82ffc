/*
 * Gives one shared function that creates a DataStore from the app component's data store on every
 * call, holding nothing between calls.
 */
package com.weltevio.bustracker.activities

import app.bus.client.mobile.core.lib.common.platform.utils.component.AppComponent
import app.bus.client.mobile.core.lib.common.storage.DataStore
import app.bus.client.mobile.core.lib.common.storage.DataStoreFactory

internal class ServiceProvider private constructor() : () -> DataStore {
    override fun invoke() = DataStoreFactory.create(AppComponent.get().dataStore())

    companion object {
        @JvmStatic
        val instance = ServiceProvider()
    }
}
