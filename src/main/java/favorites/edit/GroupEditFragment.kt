package favorites.edit

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.lorsalia.GroupRenameDialog
import app.lorsalia.StopListDialog
import app.model.Stop
import app.resources.DrawableIds
import app.resources2.ResourceIds2
import app.resources3.dipToIntPx
import app.util3.getErrorFromBundle
import app.util3.setFragmentResultListener
import app.util3.showFragmentSafely
import app.bus.contract.BundleIntDelegate
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

/**
 * Edits the stops of one group, whose id is read from the "group_id" argument.
 */
class GroupEditFragment :
    AbstractFavoritesEditFragment<FavoritesEditAdapter.FavoriteStopEditItem>() {

    private var groupName: String? = null
    /**
     * Set by deleteStops and called once the remove dialog reports back.
     */
    private var pendingCallback: ((Throwable?) -> Unit)? = null

    private fun setupEditNameView() {
        binding?.run {
            tvFavoritesEditName.apply {
                // If the drawable is missing, this return leaves setupEditNameView without setting
                // a click listener, so the name cannot be renamed.
                val trailingDrawable = ContextCompat.getDrawable(
                    context,
                    DrawableIds.editIcon
                ) ?: return

                // setCompoundDrawables uses the drawable's bounds as set, so a 24dp square must be
                // set first.
                trailingDrawable.setBounds(
                    0, 0,
                    24.dipToIntPx,
                    24.dipToIntPx
                )
                setCompoundDrawables(null, null, trailingDrawable, null)
                setOnClickListener {
                    showRenameDialog(it)
                }
            }
        }
    }

    /**
     * Every caller treats -1 as a missing group id.
     */
    private val Bundle.groupId: Int by BundleIntDelegate("group_id", -1)

    private fun showRenameDialog(it: View?) {
        // Before toItems has run, the dialog opens with an empty name.
        val name = groupName ?: ""
        val id = arguments?.groupId ?: -1
        val renameDialog = GroupRenameDialog.create("dialog_action_rename", name, id)
        renameDialog.showFragmentSafely(childFragmentManager, "fragment_dialog_group_rename")
    }

    private fun deliverResult(
        callback: (Throwable?) -> Unit,
        result: Result<*>,
    ) {
        callback(result.exceptionOrNull())
    }

    override fun onViewCreated(
        view: View,
        bundle: Bundle?,
    ) {
        super.onViewCreated(view, bundle)
        setupEditNameView()

        // Both dialogs share the child manager and are told apart only by their request keys.
        childFragmentManager.setFragmentResultListener("dialog_action_rename", this) { result -> onRenameResult(result) }
        childFragmentManager.setFragmentResultListener("dialog_action_remove", this) { result -> onRemoveResult(result) }
    }

    private fun onRenameResult(result: Bundle) {
        result.getErrorFromBundle("bundle_rename_group_result").let {
            if (it != null) {
                // A rename error is shown here. A null result means success and does nothing.
                showError(it)
            }
        }
    }

    private fun onRemoveResult(result: Bundle) {
        result.getErrorFromBundle("bundle_stop_result").let { error ->
            pendingCallback?.invoke(error)
        }
    }

    override fun toItems(list: List<FavoritesActivity.FavoriteEntry>): List<FavoritesEditAdapter.FavoriteListItem> {
        val groupId = arguments?.groupId ?: -1
        if (groupId == -1) {
            return emptyList()
        }
        // The map is rebuilt on each list so deleteStops only resolves stops from the latest list.
        // It stays empty if the group is not found.
        favoritesById.clear()
        // If the group is missing, the name label keeps its previous text.
        val targets = list.firstOrNull() { it.group.id == groupId } ?: return emptyList()
        return targets.group.getFavorites().mapIndexed { index, stopInfo ->
            FavoritesEditAdapter.FavoriteStopEditItem(
                index,
                stopInfo.stop.stopId,
                stopInfo.stop.stopName ?: "",
                stopInfo.stop
            ).also {
                // Keyed by stopId, the same id the item carries. A repeated stopId keeps the later
                // stop.
                favoritesById[stopInfo.stop.stopId] = stopInfo.stop
            }
        }.also {
            setGroupName(targets.group.name ?: "")
        }
    }

    private fun setGroupName(name: String) {
        binding?.run {
            tvFavoritesEditName.text = name
            tvFavoritesEditName.requestLayout()
            // groupName only changes while the view exists. Otherwise the rename dialog uses the
            // older name.
            groupName = name
        }
    }


    override val totalCount: Int
        get() = 250

    private val favoritesById: MutableMap<Int, Stop> = mutableMapOf()

    override fun deleteStops(
        items: IntArray,
        callback: (Throwable?) -> Unit,
    ) {
        // Delete some favorites
        pendingCallback = callback
        val groupId = arguments?.groupId ?: -1
        if (groupId == -1) {
            callback(PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified))
            return
        }
        // Ids not found in the current list are dropped. The dialog still opens if none match.
        val targets = items.toList().mapNotNull { id ->
            if (favoritesById.containsKey(id)) {
                favoritesById[id]
            } else {
                null
            }
        }
        // The request key must match the remove listener in onViewCreated.
        val dialog = StopListDialog.create("dialog_action_remove",
            targets.toList(),
            groupId)

        dialog.showFragmentSafely(childFragmentManager, "fragment_dialog_stop_remove")
    }

    override fun saveOrder(items: IntArray, callback: (Throwable?) -> Unit) {
        val groupId = arguments?.groupId ?: -1
        if (groupId == -1) {
            callback(PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified))
            return
        }
        viewModel.reorderStops(groupId, items) { result
            -> deliverResult(callback, result)
        }
    }

    override val title: String get() {
        return getString(ResourceIds2.groupEditTitle)
    }


    companion object {
        /**
         * The id goes into the arguments under the key the groupId delegate reads, so it persists
         * with the fragment's arguments.
         */
        operator fun invoke(groupId: Int): GroupEditFragment {
            val fragment = GroupEditFragment()
            val bundle = Bundle()
            bundle.putInt("group_id", groupId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
