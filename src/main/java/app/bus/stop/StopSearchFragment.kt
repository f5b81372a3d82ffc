/*
 * Shows a dialog for adding one stop either to an existing group or to a new group named by the
 * user. The view model's groups live data switches between a loader and the list, and it feeds
 * StopAdapter, which puts a text input row for a new group and radio rows for existing groups. The
 * adapter's text and click callbacks decide whether the positive button is enabled. On confirm,
 * the view model's selected index picks the item to save. handleSaveResult then stores the outcome
 * in saved before the positive click, so extraArgs can report it under createdKey.
 */
package app.bus.stop

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.bus.contract.BundleParcelableDelegate
import app.bus.contract.BundleStringDelegate
import app.bus.dialog.ChoiceDialogFragment
import app.bus.stop.StopAddViewModel.GroupItem
import app.model.Stop
import app.resources2.LayoutIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.util3.showErrorDialogFromFragment
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import app.bus.input.BusInputLayout
import com.quatador.mobile.client.android.abu.bus.ui.BusInputValidators
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader

internal class StopSearchFragment : ChoiceDialogFragment() {
    /**
     * The view model is scoped to this fragment, so the loaded groups and the selected index
     * belong to this dialog instance.
     */
    private val viewModel by viewModels<StopAddViewModel>(
        ownerProducer = { this },
        factoryProducer = { StopAddViewModel.ViewModelFactory() }
    )
    /**
     * This is set only by handleSaveResult, and extraArgs returns it as the created flag that
     * getCreated reads back.
     */
    private var saved = false
    private val stopArg = BundleParcelableDelegate<Stop>(stopKey)
    private val actionArg = BundleStringDelegate(actionKey)
    private lateinit var recyclerView: RecyclerView
    private lateinit var loader: BusMangoLoader
    /**
     * These are the validation items given to findFirstError for the typed group name; lazy builds
     * them once.
     */
    private val groups: List<BusInputLayout.Item> by lazy {
        listOf(
            BusInputLayout.Item.Text(),
            BusInputLayout.Item.Choice()
        )
    }

    override fun onDialogReady(dialog: Dialog?) {
        super.onDialogReady(dialog)
        // The button starts disabled and is enabled only by the adapter callbacks in
        // onActivityCreated.
        setPositiveButtonEnabled(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // ADJUST_NOTHING keeps the dialog from resizing or panning when the keyboard opens for
            // the input row.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    override val resultKey: String? get() = arguments?.getAction()

    override val extraArgs: Bundle get() = Bundle().apply {
        putBoolean(createdKey, saved)
    }

    override fun getNegativeText(): String? = context?.getString(ResourceIds2.negativeButtonText)

    override fun getPositiveText(): String? = context?.getString(ResourceIds2.positiveButtonText)

    /**
     * The stop name is the dialog message; it falls back to an empty string when no stop argument
     * is present.
     */
    override fun getMessageText(): String = arguments?.getStop()?.stopName ?: ""

    override val content: Content get() {
        // Each read inflates a new view and reassigns the lateinit recyclerView and loader, which
        // are set nowhere else, so content must be read before onActivityCreated uses them.
        val view = LayoutInflater.from(context).inflate(LayoutIds.stopAddDialog, null)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        loader = view.findViewById(ViewIds.loader)
        return Content.CustomView(view)
    }

    override val dialogSize: DialogSize get() = DialogSize.DefaultSize

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setDialogCancelable(false)

        // The first callback handles text typed in the input row and enables the button when
        // findFirstError returns an empty result. The second handles a row click: it records the
        // selection, then enables the button for any existing group, or for a new group only once
        // its name is non-empty.
        val adapter = StopAdapter({ newTxt ->
            setPositiveButtonEnabled(
                BusInputValidators.findFirstError(groups, requireContext(), newTxt).isEmpty()
            )
        }, { position ->
            viewModel.selectGroup(position)
            // The adapter is fetched from recyclerView because the local adapter val is still
            // being initialized while this lambda is built, and Kotlin does not allow a val to be
            // referenced inside its own initializer.
            val currentAdapter = recyclerView.adapter as? StopAdapter
            when (currentAdapter?.getItemAt(position)) {
                is StopAddViewModel.GroupItem.ExistedGroup -> {
                    setPositiveButtonEnabled(true)
                }
                is StopAddViewModel.GroupItem.NewGroup -> {
                    setPositiveButtonEnabled(currentAdapter!!.text.isNotEmpty())
                }
                // currentAdapter is null only when the attached adapter is not a StopAdapter,
                // since getItemAt itself returns a non-null item.
                null -> {
                    setPositiveButtonEnabled(false)
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        viewModel.groups.observe(this) { resource ->
            if (resource.status == PreferenceStatus.NotLoadYet) {
                // A NotLoadYet emission starts a reload, and the when below still shows the loader
                // for it until a Loaded emission arrives.
                viewModel.reload()
            }
            // The trailing let turns this when into an expression, so the compiler requires every
            // status to be handled.
            when (resource.status) {
                PreferenceStatus.NotLoadYet, PreferenceStatus.Loading -> {
                    loader.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
                PreferenceStatus.Loaded -> {
                    loader.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    // Only the list itself is made non-focusable; focus for typing stays with the
                    // input row's own views.
                    recyclerView.isFocusable = false
                    recyclerView.isFocusableInTouchMode = false

                    adapter.submitList(resource.data)
                }
            }.let { }
        }
    }

    /**
     * This returns silently if the stop, the selection, the adapter or the item is missing.
     * Otherwise it saves to the chosen group's id, or to a new group named by the adapter's
     * current text, with the result sent to handleSaveResult.
     */
    override fun confirmPositive() {
        val stop = arguments?.getStop() ?: return
        val index = viewModel.currentSelectedIndex ?: return
        val adapter = recyclerView.adapter as? StopAdapter ?: return
        val clickedGroup = adapter.getItemAt(index) ?: return
        setDialogCancelable(false)
        when (clickedGroup) {
            is StopAddViewModel.GroupItem.ExistedGroup -> {
                viewModel.addStopToGroup(stop, clickedGroup.groupId) { handleSaveResult(it) }
            }
            is StopAddViewModel.GroupItem.NewGroup -> {
                viewModel.addStopToNewGroup(stop, adapter.text) { handleSaveResult(it) }
            }
        }
    }

    /**
     * A failure shows an error dialog but still leads to performPositiveClick, with saved set to
     * false. saved is assigned before that click, so extraArgs matches the outcome whenever it is
     * read during it.
     */
    private fun handleSaveResult(result: Result<Any?>) {
        setDialogCancelable(false)
        if (result.isFailure) {
            showErrorDialogFromFragment(result)
        }
        saved = result.isSuccess
        performPositiveClick()
    }

    companion object {
        internal fun newInstance(stop: Stop, action: String): StopSearchFragment = StopSearchFragment().apply {
            arguments = Bundle().apply {
                setStop(stop)
                setAction(action)
            }
        }

        /**
         * This returns null when the bundle is null or when createdKey is absent or not a Boolean.
         */
        internal fun getCreated(bundle: Bundle?): Boolean? = bundle?.get(createdKey) as? Boolean

        /**
         * Keys are prefixed with the canonical class name so they stay distinct from other entries
         * in the same bundle.
         */
        private val className = StopSearchFragment::class.java.canonicalName
        private val stopKey = "$className.bundle.key.stop"
        private val createdKey = "$className.bundle.key.stop.created"
        private val actionKey = "$className.bundle.key.action"
    }

    /**
     * View type 1 is the NewGroup input row and view type 2 is an ExistedGroup radio row. Each
     * holder reports clicks by adapter position through groupClickListener.
     */
    private class StopAdapter(private val textListener: (String) -> Unit, private val groupClickListener: (Int) -> Unit) : ListAdapter<GroupItem, BaseViewHolder>(
        object : DiffUtil.ItemCallback<GroupItem>() {
            /**
             * Rows match by group id or index, so a selection change arrives as a change to the
             * same row and is then narrowed by getChangePayload.
             */
            override fun areItemsTheSame(oldItem: GroupItem, newItem: GroupItem): Boolean = if (oldItem is GroupItem.ExistedGroup && newItem is GroupItem.ExistedGroup) {
                oldItem.groupId == newItem.groupId
            } else {
                oldItem is GroupItem.NewGroup && newItem is GroupItem.NewGroup && oldItem.index == newItem.index
            }

            override fun areContentsTheSame(oldItem: GroupItem, newItem: GroupItem): Boolean = oldItem == newItem

            /**
             * For NewGroup rows the payload is just the selected flag. For example, when row 0
             * goes from unselected to selected, the payload is true, and only its radio is checked
             * while the typed text is kept. For ExistedGroup rows the whole new item is sent.
             * Mixed types fall back to the default, which gives a full rebind.
             */
            override fun getChangePayload(oldItem: GroupItem, newItem: GroupItem): Any? = if (oldItem is GroupItem.NewGroup && newItem is GroupItem.NewGroup) {
                newItem.selected
            } else if (oldItem is GroupItem.ExistedGroup && newItem is GroupItem.ExistedGroup) {
                newItem
            } else super.getChangePayload(oldItem, newItem)
        }
    ) {
        // Only the input row at position 0 carries the new group name.
        private val itemListener: (String, Int) -> Unit = { text, position ->
            if (position == 0) {
                currentText = text
                textListener.invoke(text)
            }
        }
        // The typed text is kept here rather than in the holder, so a full rebind of the input row
        // restores it, and confirmPositive can read it.
        private var currentText = ""

        val text: String
            get() = currentText

        fun getItemAt(position: Int): GroupItem = getItem(position)

        override fun getItemViewType(position: Int): Int = when (getItem(position)) {
            is GroupItem.NewGroup -> 1
            is GroupItem.ExistedGroup -> 2
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // A radio holder is bound only when its item really is an ExistedGroup; any other
            // pairing is left unbound.
            if (holder is BusInputViewHolder) {
                holder.bind(getItem(position), currentText)
            } else if (holder is RadioGroupViewHolder) {
                val value = getItem(position)
                if (value is GroupItem.ExistedGroup) {
                    holder.bind(value)
                }
            }
        }

        override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (holder is BusInputViewHolder) {
                // Input focus is cleared when the input row scrolls off the window, so a recycled
                // holder does not keep it.
                holder.clearInputFocus()
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                // Only the first payload is used. A Boolean updates just the input row's radio,
                // and an ExistedGroup rebinds a radio row. Any other payload leaves the holder
                // unchanged.
                when (val payload = payloads[0]) {
                    is Boolean -> {
                        if (holder is BusInputViewHolder) {
                            holder.setRadioChecked(payload)
                        }
                    }
                    is GroupItem.ExistedGroup -> {
                        if (holder is RadioGroupViewHolder) {
                            holder.bind(payload)
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when (viewType) {
                // Only the input row gets itemListener, which passes on text only when it is
                // reported for position 0.
                1 -> BusInputViewHolder(parent, groupClickListener, itemListener)
                2 -> RadioGroupViewHolder(parent, groupClickListener)
                else -> error("unsupported viewType $viewType")
            }
        }
    }

    /**
     * These extensions route bundle reads and writes through the key-based delegates, using this
     * bundle as the receiver.
     */
    private fun Bundle.setStop(stop: Stop?) = stopArg.setValue(this, ::stopArg, stop)
    private fun Bundle.getStop(): Stop? = stopArg.getValue(this, ::stopArg)

    private fun Bundle.setAction(action: String) = actionArg.setValue(this, ::actionArg, action)
    private fun Bundle.getAction(): String = actionArg.getValue(this, ::actionArg)
}
