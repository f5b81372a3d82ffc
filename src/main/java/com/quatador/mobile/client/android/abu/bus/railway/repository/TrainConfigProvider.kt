/*
 * Reads the train query time offset from remote config, which the constructor parameter can
 * replace.
 */
package com.quatador.mobile.client.android.abu.bus.railway.repository

import app.config.RemoteConfig
import app.timeoffset.TimeOffset

class TrainConfigProvider(
    private val configs: RemoteConfig = RemoteConfig
) {

    fun getConfigSnapshot(): TimeOffset? {
        return configs.trainQueryTimeOffset
    }

}
