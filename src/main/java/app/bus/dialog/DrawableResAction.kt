/*
 * An ActionItem whose icon is a drawable resource, tinted and drawn at the start of a TextView. It
 * can be written to a Parcel and rebuilt from one, with the icon id stored after the fields the
 * base class writes.
 */
package app.bus.dialog

import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Represents [ActionItem] to bind [DrawableRes] as action icon.
 */
internal class DrawableResAction : ActionItem {
    @DrawableRes private val iconRes: Int

    constructor(
        id: Int,
        actionTitle: String,
        payload: Parcelable?,
        @DrawableRes icon: Int,
    ) : super(id, actionTitle, payload) {
        iconRes = icon
    }

    /**
     * Reads the fields in the same order that writeToParcel wrote them: the base fields first,
     * then the icon id.
     */
    constructor(parcel: Parcel) : super(parcel) {
        iconRes = parcel.readInt()
    }


    override fun bindView(target: TextView, @ColorRes tintColor: Int) {
        // If the drawable can't be resolved, the view is left unchanged.
        val drawable = ContextCompat.getDrawable(target.context, iconRes) ?: return
        DrawableCompat.setTint(drawable, ContextCompat.getColor(target.context, tintColor))
        // Uses the drawable's intrinsic size as its bounds and puts it in the left slot.
        target.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // Must stay after the base class fields, or the parcel constructor would read the wrong
        // values.
        parcel.writeInt(iconRes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawableResAction> = object : Parcelable.Creator<DrawableResAction> {
            override fun createFromParcel(parcel: Parcel): DrawableResAction {
                return DrawableResAction(parcel)
            }

            override fun newArray(size: Int): Array<DrawableResAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
