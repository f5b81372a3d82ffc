/*
 * Shows a row of up to two followed items plus an optional footer button, with its width set by
 * the caller. Each group keeps its bound FollowDbItem as a tag. The click listeners, set once in
 * the constructor, read that tag, so taps follow whatever bind stored last. The footer button
 * passes only its context to its callback.
 */
package discover.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.follow.FollowDbItem
import app.pageconfig.PctSdk
import podcast.R.id as IdRes

class SectionViewHolder(
    view: View,
    onItemClicked: (Context, FollowDbItem) -> Unit,
    onFooterButtonClicked: (Context) -> Unit,
) :
    RecyclerView.ViewHolder(view) {

    private val firstGroup: ViewGroup = view.findViewById(IdRes.firstGroup)
    /**
     * Both groups are searched with the same child ids, so each group's layout must contain its
     * own itemImage, itemTitle and itemDescription.
     */
    private val firstImage: ImageView = firstGroup.findViewById(IdRes.itemImage)
    private val firstTitle: TextView = firstGroup.findViewById(IdRes.itemTitle)
    private val firstDescription: TextView = firstGroup.findViewById(IdRes.itemDescription)

    private val secondGroup: ViewGroup = view.findViewById(IdRes.secondGroup)
    private val secondImage: ImageView = secondGroup.findViewById(IdRes.itemImage)
    private val secondTitle: TextView = secondGroup.findViewById(IdRes.itemTitle)
    private val secondDescription: TextView = secondGroup.findViewById(IdRes.itemDescription)

    private val footerGroup: ViewGroup = view.findViewById(IdRes.footerGroup)

    init {
        view.findViewById<View>(IdRes.footerButton).setOnClickListener {
            onFooterButtonClicked(it.context)
        }

        // A group whose tag is null or not a FollowDbItem ignores the tap, so a hidden second
        // group stays inert.
        firstGroup.setOnClickListener {
            (it.getTag(IdRes.tag) as? FollowDbItem)?.let { item ->
                onItemClicked(it.context, item)
            }
        }

        secondGroup.setOnClickListener {
            (it.getTag(IdRes.tag) as? FollowDbItem)?.let { item ->
                onItemClicked(it.context, item)
            }
        }
    }

    fun bind(item1: FollowDbItem, item2: FollowDbItem?, showFooter: Boolean, width: Int) {
        val imageLoader = PctSdk.config.imageLoader

        // Images are rounded into circles: radius is half of the view width
        imageLoader.loadImage(item1.imageUrl, firstImage, firstImage.layoutParams.width/2.0f)
        // A null display name becomes an empty string before HTML parsing, and the alias is shown
        // as plain text.
        firstTitle.text = HtmlCompat.fromHtml(item1.displayName ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        firstDescription.text = item1.alias
        firstGroup.setTag(IdRes.tag, item1)

        if (item2 != null) {
            // This uses the same circle rule as the first image: a 96px-wide view gets a 48px
            // radius.
            imageLoader.loadImage(item2?.imageUrl, secondImage, secondImage.layoutParams.width/2.0f)
            secondTitle.text = HtmlCompat.fromHtml(item2?.displayName ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            secondDescription.text = item2?.alias
            secondGroup.setTag(IdRes.tag, item2)
            secondGroup.visibility = View.VISIBLE
        } else {
            // Clearing the tag keeps a recycled holder from reporting the previous row's second
            // item when this row has only one.
            secondGroup.setTag(IdRes.tag, null)
            secondGroup.visibility = View.GONE
        }

        footerGroup.visibility = if (showFooter) View.VISIBLE else View.GONE

        // Replaces the inflated width with the caller's value on every bind.
        itemView.layoutParams.width = width
    }
}
