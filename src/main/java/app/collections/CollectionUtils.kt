package app.collections

object CollectionUtils {

    @JvmStatic
    fun <T> emptyList(): ItemList<T> = ItemList()

    @JvmStatic
    fun <T> emptyItemList(): ItemList<T> = ItemList()

    @JvmStatic
    fun <T> listOf(vararg items: T): ItemList<T> = ItemList(items.toList())

    @JvmStatic
    fun <T> toItemList(items: Iterable<T>): ItemList<T> = items.toItemList()

    @JvmStatic
    fun <T> firstOrNull(items: List<T>?): T? = items?.firstOrNull()
}
