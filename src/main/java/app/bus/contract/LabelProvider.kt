/*
 * Supplies a function that builds a label string from a Context.
 */
package app.bus.contract

import android.content.Context

interface LabelProvider {
    fun getLabelFactory(): (Context) -> String
}
