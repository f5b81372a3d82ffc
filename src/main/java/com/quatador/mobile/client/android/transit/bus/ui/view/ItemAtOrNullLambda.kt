package com.quatador.mobile.client.android.transit.bus.ui.view

class ItemAtOrNullLambda(private val items: List<Any?>) : (Int) -> Any? {

    // Looks the item up, then always yields null.
    fun itemAtOrNull(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before null is returned.
        items[index]
        return null
    }

    override fun invoke(p1: Int): Any? = itemAtOrNull(p1)
}
