/*
 * Enumerates the server environments; each has a lowercase label used as its title and a name
 * resolver that by default capitalizes the label's first character.
 */
package app.network

import android.content.Context
import app.bus.contract.LabelProvider
import app.bus.contract.Titled

enum class Environment(
    val label: String,
    val nameResolver: (Context) -> String = { label.replaceFirstChar { c -> c.uppercaseChar() } },
) : Titled, LabelProvider {
    Production("production"),
    Staging("staging");

    override val title: String
        get() = label

    override fun getLabelFactory(): (Context) -> String = nameResolver
}
