package favorites.edit

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.model.Stop

/**
 * Adapts favorite entries for edit UI.
 *
 * @property selects Initially selected ids.
 */
class FavoritesEditAdapter(
    private val selects: Set<Int> = emptySet(),
    val listener: FavoriteEditListener? = null
) :
    ListAdapter<FavoritesEditAdapter.FavoriteListItem, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Listens to the changes of the list.
     */
    interface FavoriteEditListener {

        /**
         * Called when selection changes.
         */
        fun onSelectionChanged()

        /**
         * Called when a drag ends.
         *
         * @param itemList the current order of the item list.
         */
        fun submitItems(itemList: List<FavoriteListItem>)
    }

    /**
     * Stores selected ids.
     */
    private val selectedIds = mutableSetOf<Int>().apply { addAll(selects) }

    /**
     * Last order submitted during the current drag; the async diff may not have applied it yet.
     */
    private var pendingList: List<FavoriteListItem>? = null

    /**
     * Helper to handle drag.
     */
    private val touchHelper by lazy { ItemTouchHelper(dragCallback) }

    /**
     * Drag callback of [touchHelper]; reports the new order when a drag ends.
     */
    private val dragCallback = object :
        ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        // Moves the row on every step of the drag, so the list order is already final when the
        // drag ends.
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            (recyclerView.adapter as? FavoritesEditAdapter)?.swapItems(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        // Drags do not start on long press; the view holders receive touchHelper instead.
        override fun isLongPressDragEnabled() = false

        override fun isItemViewSwipeEnabled() = false

        override fun onSelectedChanged(
            viewHolder: RecyclerView.ViewHolder?,
            actionState: Int,
        ) {
            // The drag has ended. The new order is reported once, as a copy of the last submitted
            // list.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                listener?.submitItems((pendingList ?: currentList).toList())
                pendingList = null
            }
            super.onSelectedChanged(viewHolder, actionState)
        }
    }

    init {
        // Item ids come from each item's id, so ids must be unique within the list.
        setHasStableIds(true)
    }

    /**
     * This is a move, not a swap: the row is taken out and put back at the target. For example,
     * [A, B, C] moved from 0 to 2 gives [B, C, A].
     */
    private fun swapItems(from: Int, to: Int) {
        if (from == to) {
            return
        }
        val temp = currentList.toMutableList()
        temp.add(to, temp.removeAt(from))
        pendingList = temp
        submitList(temp)
    }

    private fun toggleSelection(position: Int) {
        val id = getItem(position).id
        if (id in selectedIds) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
        notifySelectionChanged()
    }

    fun toggleSelectAll() {
        // If anything is still unselected, every row gets selected; if all are already selected,
        // the selection is cleared. For example, with 2 of 5 selected all 5 end up selected, and
        // with 5 of 5 none do.
        val willSelectAll = selectedIds.size < itemCount
        selectedIds.clear()
        if (willSelectAll) {
            selectedIds.addAll(currentList.map { it.id })
        }
        notifySelectionChanged()
        // Selection is not part of the diff, so every row is rebound to refresh its selected
        // state.
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedIds.clear()
        notifySelectionChanged()
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection.
     */
    fun getSelectedIds() = selectedIds.toSet()

    private fun notifySelectionChanged() {
        listener?.onSelectionChanged()
    }

    /**
     * For an Int, hashCode is the value itself, so the stable id equals the item id.
     */
    override fun getItemId(position: Int) = getItem(position).id.hashCode().toLong()

    override fun getItemViewType(position: Int) = getItem(position).viewType

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (item) {
            is FavoriteGroupEditItem -> {
                (holder as? SingleTextViewHolder)?.bind(
                    item, checked = item.id in selectedIds,
                    selected = item.id in selectedIds
                )
            }
            is FavoriteStopEditItem -> {
                (holder as? TripleTextViewHolder)?.bind(
                    item, checked = item.id in selectedIds,
                    selected = item.id in selectedIds
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Both kinds of holder get touchHelper for dragging and toggle selection by position.
            GROUP -> SingleTextViewHolder(parent, touchHelper) { toggleSelection(it) }
            STOP -> TripleTextViewHolder(parent, touchHelper) { toggleSelection(it) }
            else -> throw IllegalStateException("unknown viewType $viewType")
        }
    }

    /**
     * Base of the items shown in the edit list.
     */
    sealed class FavoriteListItem(
        /** View type, determined by the subclass. */
        val viewType: Int
    ) {
        /**
         * True if both items show the same name at the same original index. Used as the content
         * check of the diff.
         */
        abstract fun isSameItem(another: FavoriteListItem): Boolean

        /** True if both items stand for the same entry. Used as the identity check of the diff. */
        abstract fun hasSameContent(another: FavoriteListItem): Boolean

        abstract val id: Int

        /**
         * This is used to keep track of the position of each item in the original list.
         */
        abstract val originalIndex: Int
    }

    data class FavoriteGroupEditItem(
        override val originalIndex: Int,
        override val id: Int,
        val name: String,
    ) : FavoriteListItem(GROUP) {

        override fun isSameItem(another: FavoriteListItem): Boolean {
            if (another !is FavoriteGroupEditItem) {
                return false
            }
            return name == another.name && originalIndex == another.originalIndex
        }

        override fun hasSameContent(another: FavoriteListItem): Boolean {
            if (another !is FavoriteGroupEditItem) {
                return false
            }
            return id == another.id
        }
    }

    data class FavoriteStopEditItem(
        override val originalIndex: Int,
        override val id: Int,
        val name: String,
        val stop: Stop,
    ) : FavoriteListItem(STOP) {

        override fun isSameItem(another: FavoriteListItem): Boolean {
            if (another !is FavoriteStopEditItem) {
                return false
            }
            return name == another.name && originalIndex == another.originalIndex
        }

        override fun hasSameContent(another: FavoriteListItem): Boolean {
            if (another !is FavoriteStopEditItem) {
                return false
            }
            // A stop row also has to keep its routeKey to count as the same row.
            return id == another.id && stop.routeKey == another.stop.routeKey
        }
    }

    companion object {
        private const val GROUP = 0
        private const val STOP = 1

        private val diffCallback = object : DiffUtil.ItemCallback<FavoriteListItem>() {
            override fun areItemsTheSame(
                oldItem: FavoriteListItem,
                newItem: FavoriteListItem,
            ) = oldItem.hasSameContent(newItem)

            override fun areContentsTheSame(
                oldItem: FavoriteListItem,
                newItem: FavoriteListItem,
            ) = oldItem.isSameItem(newItem)
        }
    }
}
