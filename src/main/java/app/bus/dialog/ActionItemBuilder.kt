/*
 * Pairs a menu item description with a route action and turns them into an ActionItem with a given
 * id. The sealed Item chooses the icon source: a drawable resource, a font icon, or a URL with a
 * fallback resource. build matches on it, calls the matching ActionItem factory with stopAction as
 * the item's Parcelable payload, then copies the divider flag.
 */
package app.bus.dialog

import com.joanzapata.iconify.fonts.MaterialIcons

data class ActionItemBuilder(val item: Item,
                             val stopAction: RouteAction) {

    sealed class Item(open val title: String, open val hashDivider: Boolean) {

        data class Drawable(
            override val title: String,
            val drawableRes: Int,
            override val hashDivider: Boolean = false
        ) : Item(title, hashDivider)

        data class IconFont(
            override val title: String,
            val icon: MaterialIcons,
            override val hashDivider: Boolean = false
        ) : Item(title, hashDivider)


        data class Url(
            override val title: String,
            val iconUrl: String,
            val defaultIcon: Int,
            override val hashDivider: Boolean = false
        ) : Item(title, hashDivider)
    }

    fun build(id: Int): ActionItem {
        // The when needs no else because Item is sealed, so a new Item subclass must add a branch
        // here.
        val item: ActionItem = when (val it = this.item) {
            is Item.Drawable -> {
                ActionItem.createDrawableItem(id, it.title, it.drawableRes, stopAction)
            }
            is Item.IconFont -> {
                ActionItem.createIconFontItem(id, it.title, stopAction, it.icon)
            }
            is Item.Url -> {
                ActionItem.createUrlItem(id, it.title, stopAction, it.iconUrl, it.defaultIcon)
            }
        }
        // This is set after creation because none of the factories takes a divider argument.
        item.hasDivider = this.item.hashDivider
        return item
    }
}
