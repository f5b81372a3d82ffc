/*
 * Turns an (index, item) function into an index-only one by looking the item up in items. An index
 * outside the list throws.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

class IndexedItemLambda(private val itemContent: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    fun invokeItem(index: Int): Any? = itemContent.invoke(index, items[index])

    override fun invoke(p1: Int): Any? = invokeItem(p1)
}
