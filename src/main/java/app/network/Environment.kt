package app.network

import android.content.Context
import app.bus.contract.LabelProvider
import app.bus.contract.Titled

enum class Environment(
    override val label: String,
    override val nameResolver: (Context) -> String = { label.replaceFirstChar { c -> c.uppercaseChar() } },
) : Titled, LabelProvider {
    Production("production"),
    Staging("staging"),
}
