/*
 * Feeds follow-list rows into a RecyclerView. ListAdapter diffs each submitted list using the
 * item's diff callback, and each row inflates the follow item layout into a FollowViewHolder. The
 * holder's callbacks carry only a position, so this adapter looks up the item at that position
 * before calling the caller's listeners.
 */
package follow.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.follow.FollowState
import podcast.R.layout as LayoutResIds

internal class FollowAdapter(
    private val onItemClickListener: (context: Context, position: Int, item: MyFollowAdapterItem) -> Unit,
    private val onFollowButtonClickedListener: (context: Context, position: Int, item: MyFollowAdapterItem, followState: FollowState, isBookmark: Boolean) -> Unit
) : ListAdapter<MyFollowAdapterItem, FollowViewHolder>(MyFollowAdapterItem.diffCallback) {

    /**
     * Counts the list last submitted to ListAdapter, so submitting an empty list shows no rows.
     */
    override fun getItemCount() = currentList.size

    override fun onBindViewHolder(holder: FollowViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutResIds.myFollowItem, parent, false)
        return FollowViewHolder(
            view = view,
            onItemClickListener = { context, position ->
                if (position != RecyclerView.NO_POSITION) {
                    // The guard above drops clicks that arrive while the holder has no adapter
                    // position, such as during removal, because getItem with -1 would throw.
                    onItemClickListener(context, position, getItem(position))
                }
            },
            onFollowButtonClickedListener = { context, position, followState, isBookmark ->
                if (position != RecyclerView.NO_POSITION) {
                    onFollowButtonClickedListener(context,
                        position,
                        getItem(position),
                        followState,
                        isBookmark)
                }
            }
        )
    }
}
