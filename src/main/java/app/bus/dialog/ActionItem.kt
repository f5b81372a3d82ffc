/*
 * Describes one action-menu entry (an id, a title, an optional Parcelable payload kept in icon,
 * and a divider flag) and lets it travel through a Parcel. The companion factories return the
 * three ActionItem subtypes that draw themselves in bindView; the base bindView draws nothing.
 * CREATOR always rebuilds the base class from the four written fields.
 */
package app.bus.dialog

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import app.resources2.R
import com.joanzapata.iconify.fonts.MaterialIcons

open class ActionItem(val id: Int, val actionTitle: String, val icon: Parcelable?, var hasDivider: Boolean = false): Parcelable {
    open fun bindView(target: TextView, backGroundDarkTheme : Int) {
        // Subclasses render the item into the target view.
    }

    /**
     * Reads the fields in the order writeToParcel writes them: int, string, parcelable, byte. A
     * null title becomes an empty string, and any byte other than 1 reads as false.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readParcelable<Parcelable>(ActionItem::class.java.classLoader),
            1 == parcel.readByte().toInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(actionTitle)
        parcel.writeParcelable(icon, 0)
        // The flag is stored as one byte, 1 for true and 0 for false, to match the comparison in
        // the Parcel constructor.
        parcel.writeByte((if (hasDivider) 1 else 0).toByte())
    }

    /**
     * The dimension in pixels is truncated toward zero, so 23.7 becomes 23.
     */
    protected fun resolveIconSize(context: Context): Int {
        return context.resources.getDimension(R.dimen.rec_menu_icon_size).toInt()
    }

    companion object {
        fun createDrawableItem(id: Int, actionTitle: String, drawableRes: Int, icon: Parcelable?): ActionItem {
            return  DrawableResAction(id, actionTitle, icon, drawableRes)
        }

        fun createIconFontItem(id: Int, actionTitle: String, icon: Parcelable?, iconValue: MaterialIcons): ActionItem {
            return MaterialIconAction(id, actionTitle, icon, iconValue)
        }

        fun createUrlItem(id: Int, actionTitle: String, icon: Parcelable?, iconUrl: String, placeHolder: Int): ActionItem {
            return IconActionItem(id, actionTitle, icon, iconUrl, placeHolder)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ActionItem> = object : Parcelable.Creator<ActionItem> {
            override fun newArray(size: Int): Array<ActionItem?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): ActionItem {
                return ActionItem(parcel)
            }
        }
    }
}
