/*
 * Immutable follow-list row data with a DiffUtil callback. The callback matches rows by id and
 * type together, and treats a row as unchanged only when every field is equal under data-class
 * equality.
 */
package follow.list

import androidx.recyclerview.widget.DiffUtil
import app.following.FollowableType

data class MyFollowAdapterItem(
    val id: String,
    val type: FollowableType,
    val name: String,
    val image: String?,
    val alias: String?,
    val count: Int
) {
    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<MyFollowAdapterItem>() {

            override fun areItemsTheSame(oldItem: MyFollowAdapterItem, newItem: MyFollowAdapterItem): Boolean {
                // The same id under a different type counts as a separate row.
                return oldItem.id == newItem.id && oldItem.type == newItem.type
            }

            override fun areContentsTheSame(
                oldItem: MyFollowAdapterItem,
                newItem: MyFollowAdapterItem
            ): Boolean {
                return oldItem == newItem
            }
        }

        val diffCallback get() = DIFF_CALLBACK
    }
}
