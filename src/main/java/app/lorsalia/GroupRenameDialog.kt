/*
 * Lets the user rename one favourite group. create stores the action, the current name and the
 * group id in the arguments, and content inflates an input prefilled with that name. Each text
 * change enables or disables the positive button according to the input's validity.
 * confirmPositive either shows the input error or asks the activity-scoped FavoritesViewModel to
 * rename, blocking cancel until the callback sends the result under "bundle_rename_group_result"
 * and dismisses. extraArgs hands back the typed name and the group id.
 */
package app.lorsalia

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import androidx.fragment.app.activityViewModels
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleStringDelegate
import app.bus.dialog.ChoiceDialogFragment
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.util3.createErrorBundle
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import app.bus.input.BusInputLayout

class GroupRenameDialog : ChoiceDialogFragment() {
    
    companion object {
        fun create(dialogAction: String, groupName: String, groupId: Int): GroupRenameDialog {
            return GroupRenameDialog().also { dialog ->
                Bundle().also { bundle ->
                    // The argument properties are members of the dialog, so it serves as receiver
                    with(dialog) {
                        bundle.dialogAction = dialogAction
                        bundle.groupName = groupName
                        bundle.groupId = groupId
                    }
                    dialog.arguments = bundle
                }
            }
        }
        
    }
    
    /**
     * Set only by the content getter. extraArgs, confirmPositive and onInputChanged throw if they
     * run before content has been read.
     */
    private lateinit var input: BusInputLayout
    private val favoritesViewModel by activityViewModels<FavoritesViewModel>()
    
    private var Bundle.dialogAction: String by BundleStringDelegate("bundle_key_dialog_action")
    
    private var Bundle.groupName: String by BundleStringDelegate("bundle_key_group_name")
    
    private var Bundle.groupId: Int by BundleIntDelegate("bundle_key_group_id")
    
    override val dialogSize: Nothing?
        get() {
            return null
        }
    
    override val resultKey: String?
        get() = arguments?.let { it.dialogAction }
    
    override val extraArgs: Bundle
        get() {
        return Bundle().apply {
            // The keys match the argument properties, so the typed name travels under the same key
            // as the original name. The id is added only when arguments exist.
            putString("bundle_key_group_name", input.text)
            arguments?.let {
                putInt("bundle_key_group_id", it.groupId)
            }
        }
    }
    
    override fun getPositiveText(): String? {
        return context?.getString(ResourceIds2.group_rename_positive)
    }
    
    override fun getMessageText(): String? {
        return context?.getString(ResourceIds2.group_rename_message)
    }
    
    override val content: Content?
        get() {
        // Each read inflates a new view and rebinds input, so input always follows the most
        // recently built view.
        val contentView =
            LayoutInflater.from(context).inflate(LayoutIds.group_rename_content, null)
        input = contentView.findViewById(ViewIds.group_name_input)
        // An empty field is shown when there are no arguments.
        input.text = arguments?.let { it.groupName } ?: ""
        input.onTextChanged = {
            onInputChanged(it)
        }
        return Content.CustomView(contentView)
    }
    
    override fun confirmPositive() {
        // groupId is a non-null Int, so this branch runs only when the dialog has no arguments.
        val groupId = arguments?.let { it.groupId }?: run{
            performPositiveClick(createErrorBundle("bundle_rename_group_result",
                PreferenceException("Internal Error: No group Id", ErrorCode.Unspecified)
            ))
            return
        }
        val name = input.text
        // On invalid text the dialog stays open with its error shown, and nothing is sent.
        if (!input.isValidInput()) {
            updateInputError()
        } else {
            setDialogCancelable(false)
            favoritesViewModel.renameGroup(groupId, name) {
                onRenameResult(it)
            }
        }
    }
    
    private fun updateInputError() {
        input.updateError()
    }
    
    private fun onInputChanged(it: Editable?) {
        setPositiveButtonEnabled(input.isValidInput())
    }
    
    private fun onRenameResult(it: Result<*>) {
        setDialogCancelable(true)
        sendPositiveResult(createErrorBundle("bundle_rename_group_result", it.exceptionOrNull()))
        // The result comes after the save, when the screen may already be stopped.
        dismissAllowingStateLoss()
    }
    
}
