/*
 * Confirms removing a list of stops from one favourite group, then removes them through the
 * activity-scoped FavoritesViewModel. create copies the stops into an ArrayList, because the
 * Parcelable list argument is typed that way, and stores it with the action string and the group
 * id. confirmPositive checks the group id first and then the list, and reports an error bundle
 * under "bundle_stop_result" for whichever is missing. Otherwise the removal runs with the dialog
 * not cancelable, and its callback restores cancel, sends the result and dismisses.
 */
package app.lorsalia

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleParcelableListDelegate
import app.bus.contract.BundleStringDelegate
import app.bus.dialog.ChoiceDialogFragment
import app.model.Stop
import app.resources2.ResourceIds2
import app.util3.createErrorBundle
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

class StopListDialog : ChoiceDialogFragment() {
    
    companion object {
        fun create(dialogAction: String, stopList: List<Stop>, groupId: Int): StopListDialog {
            return StopListDialog().also { dialog ->
                Bundle().also { bundle ->
                    // The argument properties are members of the dialog, so it serves as receiver
                    with(dialog) {
                        bundle.dialogAction = dialogAction
                        bundle.stopList = ArrayList(stopList)
                        bundle.groupId = groupId
                    }
                    dialog.arguments = bundle
                }
            }
        }
    }
    
    private var Bundle.dialogAction: String by BundleStringDelegate("bundle.key.dialog.action")
    
    private var Bundle.stopList: ArrayList<Stop> by BundleParcelableListDelegate<Stop>("bundle.key.stops")
    
    private var Bundle.groupId: Int by BundleIntDelegate("bundle.key.group.id")
    
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    
    override val content: Content?
        get() = context?.getString(ResourceIds2.stop_list_content)?.let { Content.Message(it) }
    
    override val resultKey: String?
        get() = arguments?.let { it.dialogAction }
    
    override fun getNegativeText(): String? {
        return context?.getString(ResourceIds2.stop_list_negative)
    }
    
    override fun getPositiveText(): String? {
        return context?.getString(ResourceIds2.choice_positive)
    }
    
    override fun getMessageText(): String? {
        return context?.getString(ResourceIds2.stop_list_message)
    }
    
    override fun confirmPositive() {
        val groupId = arguments?.let { it.groupId }
        // groupId is a non-null Int, so null here means the dialog has no arguments at all.
        if (groupId == null) {
            performPositiveClick(
                createErrorBundle(
                    "bundle_stop_result",
                    PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified)
                )
            )
            return
        }
        
        val stopList = arguments?.let { it.stopList }
        // isNullOrEmpty smart-casts stopList to non-null in the branch below. An empty list gets
        // the "No item list" error; for example, three stops start the removal while zero do not.
        if (!stopList.isNullOrEmpty()) {
            setDialogCancelable(false)
            // toList hands the view model a new List instead of the Bundle's ArrayList.
            favoritesViewModel.removeStops(stopList.toList(), groupId) {
                onStopResult(it)
            }
        } else {
            performPositiveClick(
                createErrorBundle(
                    "bundle_stop_result",
                    PreferenceException("Internal Error: No item list", ErrorCode.Unspecified)
                )
            )
        }
    }
    
    private fun onStopResult(result: Result<*>) {
        setDialogCancelable(true)
        // exceptionOrNull is null on success, so success and failure share this key.
        sendPositiveResult(createErrorBundle("bundle_stop_result", result.exceptionOrNull()))
        // The result comes after the removal, when the screen below may have closed itself.
        dismissAllowingStateLoss()
    }
}
