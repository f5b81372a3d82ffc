/*
 * Base fragment for an edit screen where favorite entries are selected, dragged into a new order
 * or deleted; subclasses turn the shared view model's entries into list items and carry out the
 * actual delete and reorder. It observes the activity-scoped view model's groupsResult and skips
 * loading states. When the converted list is empty it pops itself; otherwise it hands the list to
 * the adapter and records it as the last known order. The adapter reports selection changes and
 * finished drags back through the listener methods, and a changed order triggers saveOrder. The
 * binding exists only between onCreateView and onDestroyView, so helpers return early when it is
 * null.
 */
package favorites.edit

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.util3.expandTouchArea
import app.util3.resourceToPixelSize
import app.util3.showSnackbar
import app.util3.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import databinding.FavoritesEditBinding

abstract class AbstractFavoritesEditFragment<T : FavoritesEditAdapter.FavoriteListItem> : Fragment(),
    FavoritesEditAdapter.FavoriteEditListener {
    protected val viewModel: FavoritesViewModel by activityViewModels()
    protected var binding: FavoritesEditBinding? = null
        private set
    /**
     * Last list received from the view model. It is the baseline for detecting a changed order,
     * the list restored after a failed save, and the size meaning "all selected" in
     * onSelectionChanged.
     */
    private var items = listOf<FavoritesEditAdapter.FavoriteListItem>()
    /**
     * Created in setupViews, called from onViewCreated, so the click handlers and the observer
     * that use it only run after it exists.
     */
    private lateinit var adapter: FavoritesEditAdapter

    /**
     * Upper bound shown beside the current count; reaching it switches the count text to the full
     * color.
     */
    abstract val totalCount: Int

    abstract val title: String

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = FavoritesEditBinding.inflate(inflater, container, false)
        binding.root.setOnTouchListener { v, event ->
            consumeTouch(
                v,
                event
            )
        }
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.MyStops) {
            setSpaceId(SpaceId.MyStops)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        observeGroups()
    }

    private fun setupViews() {
        val context = requireContext()
        val binding = this.binding ?: return
        binding.toolbar.title = title
        binding.doneButton.setOnClickListener { onDoneClicked(it) }
        binding.cbxFavoritesEditSelectAll.setOnClickListener { onSelectAllClicked(it) }
        binding.cbxFavoritesEditSelectAll.expandTouchArea()
        binding.deleteButton.setOnClickListener { onDeleteClicked(it) }
        adapter = FavoritesEditAdapter(listener = this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.itemAnimator = null
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun onDoneClicked(
        @Suppress("UNUSED_PARAMETER")
        view: View,
    ) {
        // popBackStack only enqueues the transaction, so the empty result under FAVORITE_EDIT_KEY
        // is still set before this fragment is removed.
        popBack()
        setFragmentResult(FAVORITE_EDIT_KEY, bundleOf())
    }

    private fun onSelectAllClicked(
        @Suppress("UNUSED_PARAMETER")
        view: View,
    ) {
        adapter.toggleSelectAll()
    }

    private fun onDeleteClicked(
        @Suppress("UNUSED_PARAMETER")
        view: View,
    ) {
        val selectedIds = adapter.getSelectedIds()
        // Computed before deleting, while the adapter still holds the old list; for example, 3
        // selected out of 3 items gives true, so a successful delete leaves the screen.
        val willDeleteAll = selectedIds.size == adapter.itemCount
        deleteStops(selectedIds.toIntArray()) { onDeleteFinished(willDeleteAll, it) }
    }

    /**
     * On error the selection is kept so the user can retry; a partial delete clears the selection
     * instead.
     */
    private fun onDeleteFinished(
        willDeleteAll: Boolean,
        error: Throwable?,
    ) {
        if (error != null) {
            showError(error)
        } else if (willDeleteAll) {
            popBack()
        } else {
            adapter.clearSelection()
        }
    }

    abstract fun deleteStops(ids: IntArray, onDone: (Throwable?) -> Unit)

    private fun observeGroups() {
        viewModel.groupsResult.observe(viewLifecycleOwner) { onPreferenceResult(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun onPreferenceResult(result: PreferenceResult<*>) {
        val status = result.status
        // Intermediate states are ignored, so the list keeps showing the previous items until a
        // final result arrives.
        if (status == PreferenceStatus.Loading || status == PreferenceStatus.NotLoadYet) {
            return
        }
        val entries = result.data as List<FavoritesActivity.FavoriteEntry>
        val groupItems = toItems(entries)
        // For example, after the last entry is deleted the new result converts to no items and the
        // screen closes.
        if (groupItems.isEmpty()) {
            popBack()
            return
        }

        showLoading()
        adapter.submitList(groupItems)
        items = groupItems
        updateCount(groupItems.size)
        hideLoading()
    }

    abstract fun toItems(list: List<FavoritesActivity.FavoriteEntry>): List<FavoritesEditAdapter.FavoriteListItem>

    private fun consumeTouch(
        @Suppress("UNUSED_PARAMETER")
        view: View,
        @Suppress("UNUSED_PARAMETER")
        ev: MotionEvent,
    ): Boolean {
        // Disables touch for everything behind.
        return true
    }

    private fun popBack() {
        parentFragmentManager.popBackStack()
    }

    override fun onSelectionChanged() {
        val binding = this.binding ?: return
        // Enabled by default, and only the zero-selection branch disables it again.
        binding.deleteButton.isEnabled = true
        when (adapter.getSelectedIds().size) {
            0 -> {
                binding.cbxFavoritesEditSelectAll.isChecked = false
                binding.deleteButton.isEnabled = false
            }
            // With 4 items, 4 selected checks the select-all box and 2 selected unchecks it; an
            // empty list with no selection matches the zero branch first.
            items.size -> binding.cbxFavoritesEditSelectAll.isChecked = true
            else -> binding.cbxFavoritesEditSelectAll.isChecked = false
        }
    }

    override fun submitItems(itemList: List<FavoritesEditAdapter.FavoriteListItem>) {
        // The order is expressed as indices into the last received list; items with originalIndex
        // 0, 1, 2 dragged into 2, 0, 1 are saved as [2, 0, 1].
        val items = itemList.map { it.originalIndex }
        // A drag that ends where it started yields the same indices, so nothing is saved and the
        // loading view is not shown.
        if (isSelectionChanged(items)) {
            showLoading()
            saveOrder(items.toIntArray()) { onUpdateFinished(it) }
        }
    }

    private fun isSelectionChanged(newIndices: List<Int>): Boolean {
        return newIndices != this.items.map { it.originalIndex }
    }

    private fun hideLoading() {
        val binding = this.binding ?: return
        binding.loadingView?.visibility = View.GONE
    }

    abstract fun saveOrder(order: IntArray, onDone: (Throwable?) -> Unit)

    /**
     * On failure the recorded list is resubmitted, moving the dragged rows back to their previous
     * positions before the message is shown.
     */
    private fun onUpdateFinished(error: Throwable?) {
        hideLoading()
        if (error != null) {
            adapter.submitList(items)
            showError(error)
        }
    }

    private fun showMessage(@StringRes messageId: Int) {
        val activity = this.activity ?: return
        val message = activity.getString(messageId)
        // The snackbar is lifted by a dimension resource and anchored to snackbarAnchor while the
        // view exists; without a binding the anchor is null.
        val bottomOffset = resourceToPixelSize(app.resources2.R.dimen.favorites_edit_snackbar_offset, activity)
        val binding = this.binding
        activity.showSnackbar(
            message,
            false,
            bottomOffset = bottomOffset,
            anchor = binding?.snackbarAnchor,
        )
    }

    /**
     * PreferenceException gets its own message; any other throwable gets the general one.
     */
    protected fun showError(error: Throwable) {
        when (error) {
            is PreferenceException -> showMessage(app.resources2.R.string.favorites_edit_error_preference)
            else -> showMessage(app.resources2.R.string.favorites_edit_error_general)
        }
    }

    private fun showLoading() {
        val binding = this.binding ?: return
        binding.loadingView?.visibility = View.VISIBLE
    }

    private fun updateCount(count: Int) {
        val binding = this.binding ?: return
        // For example, count 10 with totalCount 10 uses the full color, while count 9 uses the
        // normal one.
        val color = if (count >= totalCount) {
            ContextCompat.getColor(requireContext(), app.resources2.R.color.favorites_edit_count_full)
        } else {
            ContextCompat.getColor(requireContext(), app.resources2.R.color.favorites_edit_count_normal)
        }
        binding.countText.setTextColor(color)
        // The format string receives the current count followed by totalCount.
        binding.countText.text = getString(app.resources2.R.string.favorites_edit_count, count, totalCount)
    }

    companion object {
        private const val FAVORITE_EDIT_KEY = "favorite_edit_fragment"
    }
}
