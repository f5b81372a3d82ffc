package app.bus.contract

import android.content.Context

interface SettingOption {
    val labelProvider: (Context) -> String
}
