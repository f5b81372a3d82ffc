/*
 * Asks the user to confirm an action on a set of favourite groups and, on confirmation, removes
 * those groups through the activity-scoped FavoritesViewModel. create packs the action string and
 * the group ids into the arguments, and resultKey, the texts and content are then read from those
 * arguments and from string resources. confirmPositive either starts the removal or reports an
 * error bundle at once. The removal's callback makes the dialog cancelable again, sends the result
 * under "bundle_group_result" and dismisses.
 */
package app.lorsalia

import android.os.Bundle
import androidx.fragment.app.activityViewModels
import app.bus.contract.BundleIntArrayDelegate
import app.bus.contract.BundleStringDelegate
import app.bus.dialog.ChoiceDialogFragment
import app.resources2.ResourceIds2
import app.util3.createErrorBundle
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

class GroupActionDialog : ChoiceDialogFragment() {
    
    companion object {
        fun create(dialogAction: String, groupIds: IntArray): GroupActionDialog {
            return GroupActionDialog().also { dialog ->
                Bundle().also { bundle ->
                    // The argument properties are members of the dialog, so it serves as receiver
                    with(dialog) {
                        bundle.dialogAction = dialogAction
                        bundle.groupIds = groupIds
                    }
                    dialog.arguments = bundle
                }
            }
        }
    }
    
    /**
     * Scoped to the host activity, so other fragments of that activity get this same instance.
     */
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    
    private var Bundle.dialogAction: String by BundleStringDelegate("bundle.key.dialog.action")
    
    private var Bundle.groupIds: IntArray by BundleIntArrayDelegate("bundle.key.group.id")
    
    override val content: Content?
        get() = context?.getString(ResourceIds2.group_action_content)?.let { Content.Message(it) }
    
    override val resultKey: String?
        get() = arguments?.let { it.dialogAction }
    
    override fun getNegativeText(): String? {
        return context?.getString(ResourceIds2.group_action_negative)
    }
    
    override fun getPositiveText(): String? {
        return context?.getString(ResourceIds2.choice_positive)
    }
    
    override fun getMessageText(): String? {
        return context?.getString(ResourceIds2.group_action_message)
    }
    
    override fun confirmPositive() {
        val groupIds = arguments?.let { it.groupIds }
        // An empty array is handled like a missing one. For example, groupIds = [] goes to the
        // error branch, while [3, 5] starts the removal.
        if (groupIds != null && groupIds.isNotEmpty()) {
            // The dialog stays not cancelable until onGroupActionResult runs.
            setDialogCancelable(false)
            favoritesViewModel.removeGroups(groupIds) {
                onGroupActionResult(it)
            }
        } else {
            performPositiveClick(
                createErrorBundle(
                    "bundle_group_result",
                    PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified)
                )
            )
        }
    }
    
    private fun onGroupActionResult(result: Result<*>) {
        setDialogCancelable(true)
        // exceptionOrNull is null on success, so one bundle key carries both outcomes.
        sendPositiveResult(createErrorBundle("bundle_group_result", result.exceptionOrNull()))
        // The result comes after the removal, when the screen below may have closed itself.
        dismissAllowingStateLoss()
    }
}
