/*
 * Binds a fixed index to an (Int) -> Unit callback so it can be used as a no-argument click
 * handler.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

internal class IndexedClickAction(
    private val onClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {

    fun invokeWithIndex() {
        onClick.invoke(index)
    }

    override fun invoke() = invokeWithIndex()
}
