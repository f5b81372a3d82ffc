/*
 * Loading state of preference data, from not started to loaded.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.status

enum class PreferenceStatus {
    NotLoadYet,
    Loading,
    Loaded,
}
