/*
 * Gives one shared no-argument function that calls ConfigStore.load() each time it is invoked,
 * with nothing cached in this class.
 */
package com.weltevio.bustracker.activities

import app.bus.client.mobile.core.lib.common.config.remote.defaults.ConfigStore

internal class DefaultConfigProvider private constructor() : () -> ConfigStore {
    override fun invoke() = ConfigStore.load()

    companion object {
        @JvmStatic
        val instance = DefaultConfigProvider()
    }
}
