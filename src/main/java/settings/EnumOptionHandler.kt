/*
 * Maps an index to its enum constant and reports it, ignoring out-of-range indexes.
 */
package settings

class EnumOptionHandler(
    private val values: Array<out Enum<*>>,
    private val onSelected: (Enum<*>) -> Unit) : (Int) -> Unit {

    override operator fun invoke(index: Int) {
        val item = values.getOrNull(index) ?: return
        onSelected(item)
    }
}
