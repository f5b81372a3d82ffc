/*
 * Shows a dialog where the user names a tracker, picks one bus id from a list and saves the pair
 * through BusTraceDialogViewModel. newInstance packs the name, the ids and the action key into the
 * arguments, and the content getter reads them back into the inflated layout. Edits to the name
 * enable or disable the positive button. confirmPositive passes the name and the selected id to
 * viewModel.addBus, whose callback shows any error and then calls performPositiveClick. Observers
 * attached in onActivityCreated reload the preferences while they are not yet loaded and dismiss
 * the dialog on a load error.
 */
package app.bus.trace

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.viewModels
import app.analytics2.EventParam
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.bus.R
import app.bus.dialog.ChoiceDialogFragment
import app.params.QueryParams
import app.util3.showErrorDialogFromFragment
import app.util3.showPreferenceErrorDialogFromFragment
import app.util3.yi13nSend
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import app.bus.input.BusInputLayout
import com.quatador.mobile.client.android.abu.bus.ui.recyclerview.SelectionRecyclerView

/**
 * A dialog fragment that allows user to add a bus for tracking.
 */
class AddTrackerDialogFragment : ChoiceDialogFragment() {
    /**
     * Bundle keys shared by newInstance and the getters that read the arguments back.
     */
    companion object {
        private const val KEY_NAME = "key_name"
        private const val KEY_BUS_LIST = "key_bus_list"
        private const val KEY_DIALOG_ACTION = "key_dialog_action"

        /**
         * @param name The initial tracker name to show.
         * @param busIdList The bus ids to choose from.
         * @param dialogAction The action key of this dialog.
         */
        fun newInstance(name: String, busIdList: List<String>, dialogAction: String): AddTrackerDialogFragment {
            val fragment = AddTrackerDialogFragment()
            val args = Bundle()
            args.putString(KEY_NAME, name)
            args.putString(KEY_DIALOG_ACTION, dialogAction)
            // putStringArrayList accepts only an ArrayList, so the list is copied into one.
            args.putStringArrayList(KEY_BUS_LIST, ArrayList(busIdList))
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var trackerNameInput: BusInputLayout
    private lateinit var busIdRecyclerView: SelectionRecyclerView

    /**
     * Positions here match the positions in busIdRecyclerView, so selectPos can index it directly
     * in confirmPositive.
     */
    private val busIds = ArrayList<String>()
    private val viewModel: BusTraceDialogViewModel by viewModels()

    /**
     * Runs after every text change, so the positive button always follows isInputValid for the
     * current text.
     */
    private fun onTrackerNameChanged(editable: Editable?) {
        if (trackerNameInput.isInputValid()) {
            this@AddTrackerDialogFragment.setPositiveButtonEnabled(true)
        } else {
            this@AddTrackerDialogFragment.setPositiveButtonEnabled(false)
        }
    }

    private fun hideKeyboard() {
        // Returns without doing anything when the fragment has no context or the service is not an
        // InputMethodManager.
        val imm = (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager) ?: return
        imm.hideSoftInputFromWindow(trackerNameInput.windowToken, 0)
    }

    private fun trackEvent(action: String) {
        yi13nSend("vehicle_tracking_add") {
            buildVehicleTrackingEvent(action, this)
        }
    }

    private fun buildVehicleTrackingEvent(action: String, event: ViewEvent) {
        event.setSpaceId(SpaceId.VehicleTracking)
        event.extras {
            addTrackingExtras(action, this)
        }
    }

    private fun addTrackingExtras(action: String, extras: QueryParams) {
        extras.putFromPathKey(EventParam.ADD_TRACKING, action)
    }

    /**
     * Only NotLoadYet starts a reload. Every other status is ignored here.
     */
    private fun onPreferenceLoaded(result: PreferenceResult<*>) {
        when(result.status) {
            PreferenceStatus.NotLoadYet -> {
                viewModel.reload()
            }
            else -> Unit
        }
    }

    private fun onLoadError(error: Throwable) {
        showPreferenceErrorDialogFromFragment(error)
        // dismissAllowingStateLoss lets the dialog close even when the error arrives after the
        // state has been saved.
        this@AddTrackerDialogFragment.dismissAllowingStateLoss()
    }

    /**
     * Calls performPositiveClick whether the save succeeded or failed. The error dialog is the
     * only difference between the two outcomes.
     */
    private fun onSaveResult(result: Result<List<RemoteBusGroup.BusGroup>>) {
        showErrorDialogFromFragment(result)
        performPositiveClick()
    }

    override val resultKey: String? get() {
        return arguments?.getString(KEY_DIALOG_ACTION)
    }

    override fun getNegativeText(): String? {
        return context?.getString(R.string.bus_v2_discard)
    }

    override fun getPositiveText(): String? {
        return context?.getString(R.string.bus_v2_save)
    }

    override fun getMessageText(): String? {
        return context?.getString(R.string.bus_v2_add_tracker)
    }

    override val content: Content get() {
        // Each read of this getter inflates a new view, reassigns both view fields and appends the
        // argument ids to busIds.
        val content = LayoutInflater.from(context).inflate(R.layout.dialog_bus_tracker, null)
        trackerNameInput = content.findViewById(R.id.tracker_name)
        trackerNameInput.setText(arguments?.getString(KEY_NAME) ?: "")
        trackerNameInput.addAfterTextChangedListener(this::onTrackerNameChanged)
        busIdRecyclerView = content.findViewById(R.id.bus_id_list)
        arguments?.let {
            busIds.addAll(it.getStringArrayList(KEY_BUS_LIST) ?: emptyList())
            if (busIds.isNotEmpty()) {
                // Preselect the first bus
                busIdRecyclerView.setItems(busIds, setOf(0))
            }
        }
        return Content.CustomView(content)
    }

    override val dialogSize: DialogSize? get() {
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.busGroupResult.observe(this, ::onPreferenceLoaded)
        viewModel.error.observe(this, ::onLoadError)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the dialog was recreated. It closes instead of restoring its
        // contents.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onNegativeAction() {
        trackEvent("cancel")
        hideKeyboard()
        super.onNegativeAction()
    }

    override fun confirmPositive() {
        val name = trackerNameInput.text
        val index = busIdRecyclerView.selectPos
        // An empty name, no selection or a missing context closes the dialog without sending the
        // save event or calling addBus.
        if (name.isEmpty() || index == null || context == null || this@AddTrackerDialogFragment.busIds == null) {
            dialog?.dismiss()
            return
        }
        trackEvent("save")
        // Cancelling is turned off before the save starts. Nothing in this class turns it back on.
        setDialogCancelable(false)
        // For example, with selectPos 1 and the ids ["12", "34"], the save uses "34".
        viewModel.addBus(name, this@AddTrackerDialogFragment.busIds[index]) {
            onSaveResult(it)
        }
        this@AddTrackerDialogFragment.hideKeyboard()
    }
}
