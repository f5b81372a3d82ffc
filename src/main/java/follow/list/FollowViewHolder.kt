/*
 * Holds one follow row's views and fills them from a MyFollowAdapterItem in bind. Click listeners
 * are attached once, at construction, and read adapterPosition only when they fire, so a recycled
 * holder reports the row it currently shows. The follow button's callback passes on its latest
 * state and bookmark flag but drops its own id and type.
 */
package follow.list

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.follow.FollowState
import app.following.FollowableType
import app.pageconfig.PctSdk
import podcast.R.drawable as DrawableResIds
import podcast.R.id as IdResIds
import com.valsatec.android.podcast.follow.view.FollowButton
import com.valsatec.android.podcast.follow.view.FollowCountView

internal class FollowViewHolder(
    view: View,
    onItemClickListener: (context: Context, position: Int) -> Unit,
    onFollowButtonClickedListener: (context: Context, position: Int, followState: FollowState, isBookmark: Boolean) -> Unit
) : RecyclerView.ViewHolder(view) {

    private val image: ImageView = view.findViewById(IdResIds.image)

    private val title: TextView = view.findViewById(IdResIds.title)

    private val followCount: FollowCountView = view.findViewById(IdResIds.followCount)

    private val followButton: FollowButton = view.findViewById(IdResIds.followButton)

    init {
        // A tap anywhere on the row reports only the context and position, and the adapter
        // resolves the item.
        view.setOnClickListener { v ->
            onItemClickListener(v.context, adapterPosition)
        }
        followButton.setClickedListener(object : FollowButton.ClickListener {
            override fun onFollowChanged(
                context: Context,
                id: String,
                type: FollowableType,
                latestState: FollowState,
                isBookmark: Boolean
            ) = onFollowButtonClickedListener(context, adapterPosition, latestState, isBookmark)
        })
    }

    /**
     * Only podcasts get the launcher icon as a placeholder, and every other type passes null.
     */
    private fun getPlaceholder(type: FollowableType): Drawable? {
        return if (type == FollowableType.PODCAST) {
            ContextCompat.getDrawable(itemView.context, DrawableResIds.launcherIconRes)
        } else {
            null
        }
    }

    fun bind(item: MyFollowAdapterItem) {
        // The third argument is half the image's layout width, so 96 px gives 48f. A WRAP_CONTENT
        // width of -2 would give -1f.
        PctSdk.config.imageLoader.loadImage(
            item.image,
            image,
            image.layoutParams.width / 2f,
            getPlaceholder(item.type)
        )

        // The name is parsed as HTML, so entities and tags are rendered instead of showing as
        // literal text.
        title.text = HtmlCompat.fromHtml(item.name, HtmlCompat.FROM_HTML_MODE_LEGACY)
        followCount.setCount(item.count)
        followCount.bind(item.id, item.type, item.name, item.image, item.alias)
        followButton.bind(item.id, item.type, item.name, item.image, item.alias)
    }
}
