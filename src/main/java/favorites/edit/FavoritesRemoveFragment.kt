/*
 * Lists favorite groups for removal and reordering, turning each entry into one group row. Removal
 * is handed to a group action dialog: the caller's callback is stored and completed only when the
 * dialog posts a result under the same request key, so the listener set up in onViewCreated must
 * exist and both key strings must match. Reordering goes to the view model, and its Result is
 * unwrapped into a nullable error for the callback.
 */
package favorites.edit

import android.os.Bundle
import android.view.View
import app.lorsalia.GroupActionDialog
import app.resources2.ResourceIds2
import app.util3.getErrorFromBundle
import app.util3.setFragmentResultListener
import app.util3.showFragmentSafely
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity

class FavoritesRemoveFragment :
    AbstractFavoritesEditFragment<FavoritesEditAdapter.FavoriteGroupEditItem>() {

    override fun toItems(list: List<FavoritesActivity.FavoriteEntry>): List<FavoritesEditAdapter.FavoriteListItem> {
        return when {
            // A lone entry with group id 0 gives no rows; otherwise each entry becomes a row, e.g.
            // two entries give rows with indexes 0 and 1, and a null group name is shown as "".
            list.size == 1 && list.first().group.id == 0 -> emptyList()
            else -> list.mapIndexed { index, it -> FavoritesEditAdapter.FavoriteGroupEditItem(index, it.group.id, it.group.name ?: "") }
        }
    }

    override val totalCount: Int
        get() = 50

    override fun deleteStops(
        items: IntArray,
        callback: (Throwable?) -> Unit,
    ) {
        // Delete some groups
        errorCallback = callback
        // The stored callback is not called here but in onRemoveResult; a second delete before the
        // dialog answers replaces it. The request key must equal the listener key registered in
        // onViewCreated.
        val dialog = GroupActionDialog.create("dialog_action_remove", items)
        dialog.showFragmentSafely(childFragmentManager, "fragment_dialog_group_remove")
    }

    override fun saveOrder(items: IntArray, callback: (Throwable?) -> Unit) {
        viewModel.reorderGroups(items) { result ->
            deliverResult(
                callback,
                result
            )
        }
    }

    override val title: String get() {
        return getString(ResourceIds2.removeTitle)
    }

    /**
     * Null before any delete, in which case a dialog result is dropped by the safe call in
     * onRemoveResult.
     */
    private var errorCallback: ((Throwable?) -> Unit)? = null

    override fun onViewCreated(
        view: View,
        bundle: Bundle?,
    ) {
        super.onViewCreated(view, bundle)

        // Registered on the child fragment manager, the same one the dialog is shown on, so its
        // result reaches this listener.
        childFragmentManager.setFragmentResultListener("dialog_action_remove", this) { result ->
            onRemoveResult(result)
        }
    }

    private fun onRemoveResult(result: Bundle) {
        // The value read under "bundle_group_result", null included, is forwarded unchanged to the
        // stored callback.
        val error = result.getErrorFromBundle("bundle_group_result")
        errorCallback?.invoke(error)
    }

    private fun deliverResult(
        callback: (Throwable?) -> Unit,
        result: Result<*>,
    ) {
        // A successful Result yields null and a failed one its exception, so callers only check
        // for a non-null error.
        callback(result.exceptionOrNull())
    }


    companion object {
        operator fun invoke(): FavoritesRemoveFragment {
            return FavoritesRemoveFragment()
        }
    }

}
