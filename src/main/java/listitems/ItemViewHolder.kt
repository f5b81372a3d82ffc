/*
 * Binds a ListItem to a row with an image, a title and a subtitle, and reports row clicks through
 * the callback given at construction. The three views are looked up once when the holder is built
 * and reused on each bind.
 */
package listitems

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.DensityUtil
import app.pageconfig.PctSdk
import listmodels.ListItem
import podcast.R

class ItemViewHolder(
    itemView: View,
    onClick: (ItemViewHolder) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val icon: ImageView =
        itemView.findViewById(
            R.id.item_icon
        )

    private val title: TextView =
        itemView.findViewById(
            R.id.item_title
        )

    private val subtitle: TextView =
        itemView.findViewById(
            R.id.item_subtitle
        )

    /**
     * The holder itself is passed to the callback, so the caller can read the holder's adapter
     * position at click time.
     */
    init {
        itemView.setOnClickListener {
            onClick(this)
        }
    }

    fun bind(data: ListItem) {
        val context = itemView.context
        val resources = itemView.resources

        // Load the item image into the icon view
        PctSdk.config.imageLoader
                .loadImage(
                        data.imageUrl, icon, DensityUtil.dpToPx(context, 8f).toFloat(),
                        ResourcesCompat.getDrawable(resources, R.drawable.item_placeholder, null))

        // Title and description are parsed as HTML in legacy mode, so markup shows as styling and
        // entities are decoded rather than shown as raw text.
        title.text =
            HtmlCompat.fromHtml(
                data.title,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )

        subtitle.text =
            HtmlCompat.fromHtml(
                data.description,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
    }
}
