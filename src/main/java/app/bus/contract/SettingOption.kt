package app.bus.contract

import android.content.Context

/**
 * A choice of a setting; its label is built once a Context is supplied.
 */
interface SettingOption {
    val labelProvider: (Context) -> String
}
