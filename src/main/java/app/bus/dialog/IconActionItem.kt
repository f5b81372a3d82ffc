/*
 * An ActionItem whose icon is loaded from a URL and drawn at the start of its title TextView. It
 * adds a URL and a size to the base item's parcel data. bindView hands them to ImageLoader with an
 * IconTarget, which places the loaded drawable on the view.
 */
package app.bus.dialog

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import android.widget.ImageView
import android.widget.TextView
import app.resources2.DimenRes
import app.resources3.dimenOffset
import app.settings.EmptyImageTarget
import app.settings.ImageConfig
import app.settings.ImageLoader
import java.lang.ref.WeakReference

class IconActionItem : ActionItem {
    private val iconUrl: String
    private val iconSize: Int

    constructor(
        id: Int,
        actionTitle: String,
        icon: Parcelable?,
        iconUrl: String,
        iconSize: Int
    ) : super(id, actionTitle, icon) {
        this.iconUrl = iconUrl
        this.iconSize = iconSize
    }

    /**
     * Reads fields in the same order writeToParcel writes them, after the base class has consumed
     * its own. A null URL becomes an empty string.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        iconUrl = parcel.readString() ?: ""
        iconSize = parcel.readInt()
    }

    override fun bindView(target: TextView, contentType: Int) {
        val defaultIconSize = dimenOffset(DimenRes.actionIconSize)
        // The request is a square of the dimension resource on each side, while the stored
        // iconSize goes only into ImageConfig.
        ImageLoader.preload(
            iconUrl,
            Size(defaultIconSize, defaultIconSize),
            ImageConfig(iconSize),
            IconTarget(target, defaultIconSize)
        )
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(iconUrl)
        parcel.writeInt(iconSize)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IconActionItem> {
            override fun createFromParcel(parcel: Parcel) = IconActionItem(parcel)
            override fun newArray(size: Int) = arrayOfNulls<IconActionItem>(size)
        }
    }

    private class IconTarget(textView: TextView, private val iconSize: Int) : EmptyImageTarget<Drawable>() {
        /**
         * Held weakly so a pending load does not keep the TextView alive. Results that arrive
         * after the view is collected are dropped.
         */
        private val textViewRef = WeakReference(textView)

        override fun onLoadFailed(e: Throwable?) {
            // A failed load removes any icon the view already showed.
            textViewRef.get()?.setCompoundDrawables(null, null, null, null)
        }

        override fun onResourceReady(view: ImageView?, resource: Drawable) {
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set
            // first.
            resource.setBounds(0, 0, iconSize, iconSize)
            textViewRef.get()?.setCompoundDrawables(resource, null, null, null)
        }
    }
}
