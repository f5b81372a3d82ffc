/*
 * An ActionItem whose icon is a Material icon-font glyph, drawn tinted and sized at the start of a
 * TextView. When the item goes into a Parcel, the icon is saved as its character code and matched
 * back to an enum entry when the item is read.
 */
package app.bus.dialog

import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons

/**
 * Represents [ActionItem] to bind [MaterialIcons].
 */
internal class MaterialIconAction : ActionItem {

    private val materialIcon: MaterialIcons

    constructor(
        id: Int,
        actionTitle: String,
        payload: Parcelable?,
        iconValue: MaterialIcons
    ) : super(id, actionTitle, payload) {
        materialIcon = iconValue
    }

    constructor(parcel: Parcel) : super(parcel) {
        // unknown characters fall back to md_add_box
        var icon = MaterialIcons.md_add_box
        val character = parcel.readInt().toChar()
        for (entry in MaterialIcons.entries) {
            if (entry.character() == character) {
                icon = entry
            }
        }
        materialIcon = icon
    }

    override fun bindView(target: TextView, @ColorRes tintColor: Int) {
        val drawable = IconDrawable(target.context, materialIcon)
            .apply {
                color(ContextCompat.getColor(target.context, tintColor))
                // resolveIconSize supplies the pixel size, which the IconDrawable takes through
                // sizePx.
                sizePx(resolveIconSize(target.context))
            }
        target.setCompoundDrawables(drawable, null, null, null)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // Saves only the glyph's code point; the parcel constructor turns it back with toChar()
        // and looks up the entry that has that character.
        parcel.writeInt(materialIcon.character().code)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MaterialIconAction> = object : Parcelable.Creator<MaterialIconAction> {
            override fun createFromParcel(parcel: Parcel): MaterialIconAction {
                return MaterialIconAction(parcel)
            }

            override fun newArray(size: Int): Array<MaterialIconAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
