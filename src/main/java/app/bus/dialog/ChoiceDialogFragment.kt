package app.bus.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import resid.Dimen
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ViewIds
import app.resources3.dpToPxInt
import app.settings.SettingsHelper
import app.util3.resourceToPixelSize
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import kotlinx.parcelize.Parcelize

/**
 * Base dialog which shows a message, a list of items, a single or multiple selection
 * or a custom view, and delivers its result through the fragment result API.
 */
abstract class ChoiceDialogFragment : DialogFragment() {
    companion object {
        /**
         * The class's canonical name prefixes every bundle key, so these keys stay apart from keys
         * added through extraArgs or customResult.
         */
        private val KEY_PREFIX = ChoiceDialogFragment::class.java.canonicalName

        // instruction key
        private val KEY_MULTI_SELECTION = KEY_PREFIX + "_bundle_key_multi_selection"
        private val KEY_SINGLE_SELECTION = KEY_PREFIX + "_bundle_key_single_selection"
        private val KEY_POSITIVE = KEY_PREFIX + "_bundle_key_positive"
        private val KEY_HOLDER_STATE = KEY_PREFIX + "_bundle_key_holder_state"

        /**
         * Creates a customized title view.
         *
         * @param context The context to load the layout from.
         * @param title   The title text to display.
         * @return A configured title view with uniform padding.
         */
        fun createTitleView(context: Context, title: String): View {
            val view = LayoutInflater.from(context)
                .inflate(LayoutIds.dialog_title, null)
            val titleView = view.findViewById<TextView?>(ViewIds.dialog_title_text)
            if (titleView != null) {
                titleView.setText(title)
                val top = dpToPxInt(20)
                val bottom = dpToPxInt(20)
                titleView.setPadding(
                    titleView.getPaddingLeft(), top, titleView.getPaddingRight(), bottom
                )
            }
            return view
        }

        fun isPositiveResult(data: Bundle?): Boolean {
            // A null bundle, or one without the flag, counts as a negative result.
            return data?.getBoolean(KEY_POSITIVE, false) ?: false
        }
    }

    private var positiveButton: Button? = null
    private var negativeButton: Button? = null

    /**
     * This is assigned only in onCreateDialog, so calling sendPositiveResult before the dialog is
     * created throws.
     */
    private lateinit var resultHolder: ResultHolder

    open val content: Content?
        /**
         * Returns the [Content] to be displayed in the dialog.
         * Intended to be overridden by subclasses to provide custom dialog content.
         *
         * @return the dialog content, or `null` for default behavior
         */
        get() = null


    open val dialogSize: DialogSize?
        /**
         * Returns the [DialogSize] of the dialog.
         * [DialogSize.DefaultSize] passes 3/20 of the screen height to the builder's top and bottom insets,
         * `null` leaves them unset.
         */
        get() = DialogSize.DefaultSize


    open val resultKey: String?
        /**
         * Returns the key used to emit results from the dialog via [setFragmentResult].
         *
         * Returning `null` or an empty key means that no result will be sent
         * by [sendPositiveResult] and [sendNegativeResult].
         *
         * @return The result key, or `null` if this dialog does not support result emission.
         */
        get() = null

    open val extraArgs: Bundle?
        get() = null

    private fun mergeExtraArgs(target: Bundle) {
        extraArgs?.let { target.putAll(it) }
    }

    /**
     * Dismiss dialog with negative result.
     */
    fun dismissWithNegativeResult() {
        sendNegativeResult()
        dismiss()
    }

    /**
     * Sends a negative result to the parent fragment manager.
     *
     * This method will only emit a result if [resultKey] is non-empty.
     * It is also called during cancellation.
     */
    protected fun sendNegativeResult() {
        val result = Bundle().apply {
            // The flag is written after the extra args, so an extra arg with the same key cannot
            // change it.
            mergeExtraArgs(this)
            putBoolean(KEY_POSITIVE, false)
        }
        resultKey?.takeIf { it.isNotEmpty() }?.let {
            parentFragmentManager.setFragmentResult(it, result)
        }
    }

    /**
     * Sends a positive result, including the selection state, via [setFragmentResult].
     *
     * This method will only emit a result if [resultKey] is non-empty.
     * Additional data can be passed via [customResult].
     *
     * @param customResult Optional [Bundle] containing additional result data to include.
     */
    protected fun sendPositiveResult(customResult: Bundle?) {
        // Holders without a selection return null, which gives a fresh bundle. The order is
        // selection state, then extra args, then the flag, then customResult. Keys from
        // customResult are written last, so they override all earlier keys, the positive flag
        // included.
        val result = (resultHolder.saveState() ?: Bundle())
            .apply {
                mergeExtraArgs(this)
                putBoolean(KEY_POSITIVE, true)
                customResult?.let { putAll(it) }
            }
        resultKey?.takeIf { it.isNotEmpty() }?.let {
            setFragmentResult(it, result)
        }
    }

    /**
     * Sends a positive result and dismisses the dialog unless [shouldStayOpenAfterPositive] returns true.
     */
    fun performPositiveClick(customResult: Bundle? = null) {
        sendPositiveResult(customResult)
        // By default the dialog closes on confirm. Subclasses that keep it open can pair this with
        // setDialogCancelable(false) to show progress.
        if (!shouldStayOpenAfterPositive()) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val themeResId = getThemeResId()
        // -1 means no theme override, and the builder's default theme is used.
        val builder = if (themeResId != -1) {
            DialogBuilder(requireActivity(), themeResId)
        } else {
            DialogBuilder(requireActivity())
        }

        val content = content
        // The holder starts from the content defaults when the dialog is first created, and the
        // builder reads the same defaults. After recreation it takes back the saved selection.
        // For example, SingleSelection(defaultSelect = 2) reports 2 if the user confirms without
        // tapping.
        resultHolder = ResultHolder.create(content, getSingleSelectionKey(), getMultiSelectionKey())
        savedInstanceState?.getBundle(KEY_HOLDER_STATE)?.let { resultHolder.restoreState(it) }
        when (content) {
            is Content.Items -> {
                builder.setItems(
                    content.items.toTypedArray()
                ) { dialog: DialogInterface?, which: Int ->
                    resultHolder.onItemSelected(which)
                    // With plain items, a tap is itself the confirmation. The tapped index is
                    // stored before the positive result is sent.
                    confirmPositive()
                }
            }

            is Content.SingleSelection -> {
                builder.setSingleChoiceItems(
                    content.items.toTypedArray(),
                    content.defaultSelect
                ) { dialog: DialogInterface?, which: Int ->
                    resultHolder.onItemSelected(which)
                    // When this is false, a tap only records the index, and the positive button
                    // confirms it.
                    if (content.closeWhenSelected) {
                        confirmPositive()
                    }
                }
            }

            is Content.MultipleSelection -> {
                // The builder gets its own array here. The holder keeps a separate copy and tracks
                // checks by flipping its entry on every click.
                val defaultSelection = content.defaultSelect.toBooleanArray()
                savedInstanceState?.getBundle(KEY_HOLDER_STATE)?.getBooleanArray(getMultiSelectionKey())?.copyInto(defaultSelection)
                builder.setMultiChoiceItems(
                    content.items.toTypedArray(), defaultSelection
                ) { dialog: DialogInterface?, which: Int, isChecked: Boolean ->
                    resultHolder.onItemSelected(which)
                    // Every check change re-evaluates the positive button, so it stays disabled
                    // while nothing is checked.
                    resultHolder.updateDialog(this.dialog)
                }
            }

            is Content.CustomView -> {
                builder.setView(content.view)
            }

            is Content.Message -> {
                builder.setMessage(content.text)
            }

            null -> {
            }
        }

        // An empty message string is treated the same as null.
        val message = getMessageText()?.takeIf { it.isNotEmpty() }
        if (message != null) {
            val messageCustomView: View? =
                LayoutInflater.from(context).inflate(LayoutIds.dialog_title, null)
            messageCustomView?.let {
                val textView = it.findViewById<TextView?>(ViewIds.dialog_title_text)
                if (textView != null) {
                    textView.text = message
                    // Bottom padding separates the message from the content below it. A custom
                    // view gets extra spacing on top of 12dp. With no content only the buttons
                    // follow, so the padding is 0.
                    val bottom = when (content) {
                        is Content.CustomView ->
                            dpToPxInt(12) + resourceToPixelSize(Dimen.dialog_custom_view_spacing, requireActivity())

                        is Content.Items,
                        is Content.Message,
                        is Content.MultipleSelection,
                        is Content.SingleSelection -> dpToPxInt(12)

                        null -> 0
                    }
                    val padTop = dpToPxInt(20)
                    textView.setPadding(
                        textView.getPaddingLeft(), padTop, textView.getPaddingRight(), bottom
                    )
                }
                // The message goes in the custom title area rather than through setMessage, so it
                // can appear alongside a list or custom view.
                builder.setCustomTitle(it)
            }
        }

        val positiveText = getPositiveText()
        val negativeText = getNegativeText()
        if (positiveText != null) {
            // The no-op listener only makes the button appear. Its click handling is replaced in
            // the show listener below, so that confirmPositive decides whether the dialog closes.
            builder.setPositiveButton(
                positiveText
            ) { dialog: DialogInterface?, which: Int -> }
        }
        if (negativeText != null) {
            // Its click handling is likewise replaced on show, so onNegativeAction controls
            // dismissal.
            builder.setNegativeButton(
                negativeText
            ) { dialog: DialogInterface?, which: Int -> }
        }

        // One flag drives the builder, the fragment and touches outside. Setting only the dialog
        // would not be enough, because the fragment applies its own isCancelable to the dialog.
        val isCancelable = isCanceledOnTouchOutside()
        builder.setCancelable(isCancelable)
        this.isCancelable = isCancelable

        var dialogSize: Int? = null
        when (this.dialogSize) {
            is DialogSize.DefaultSize -> {
                // This is an inset, not a height. For example, a 2400 px screen gives 2400 * 3 /
                // 20 = 360 px at both top and bottom. The multiply comes first, so the integer
                // division does not round 3 / 20 down to 0.
                dialogSize = requireActivity().resources.displayMetrics.heightPixels * 3 / 20
            }

            null -> {
            }
        }

        if (dialogSize != null) {
            builder.setBackgroundInsetTop(dialogSize).setBackgroundInsetBottom(dialogSize)
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(isCancelable)
        dialog.setOnShowListener(DialogInterface.OnShowListener { dlg: DialogInterface? ->
            positiveButton = (this.dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
            negativeButton = (this.dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_NEGATIVE)
            positiveButton?.setOnClickListener(View.OnClickListener { v: View? -> confirmPositive() })
            negativeButton?.setOnClickListener(View.OnClickListener { v: View? -> onNegativeAction() })

            (positiveButton?.parent as? ViewGroup)?.apply {
                // Turning off clipping on the button's parent and grandparent lets the button's
                // content draw past their bounds.
                setClipToPadding(false)
                setClipChildren(false)
            }
            (positiveButton?.parent?.parent as? ViewGroup)?.apply {
                setClipToPadding(false)
                setClipChildren(false)
            }
            // This sets the initial enabled state. For example, a multiple selection whose
            // defaults are all false starts with the positive button disabled.
            resultHolder.updateDialog(this.dialog)
            onDialogReady(this.dialog)
        })
        dialog.setOnCancelListener { dialog1 -> sendNegativeResult() }
        return dialog
    }

    /**
     * When true, [performPositiveClick] keeps the dialog open after sending the positive result.
     */
    open fun shouldStayOpenAfterPositive(): Boolean {
        return false
    }

    /**
     * False locks the dialog while work runs. It blocks back presses and touches outside, disables
     * both buttons and shows an animated progress drawable at the end of the positive button. True
     * removes the drawable and re-enables both buttons.
     */
    fun setDialogCancelable(cancelable: Boolean) {
        isCancelable = cancelable
        dialog?.setCancelable(cancelable)
        dialog?.setCanceledOnTouchOutside(cancelable)
        positiveButton?.setEnabled(cancelable)
        // This guard is needed because requireContext below throws once the fragment is detached.
        if (!cancelable && context != null) {
            positiveButton?.setCompoundDrawablePadding(dpToPxInt(3))
            positiveButton?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, ResourceIds.progress_indicator, 0
            )
            positiveButton?.compoundDrawables?.forEach { drawable: Drawable? ->
                when (drawable) {
                    is Animatable -> {
                        // mutate() keeps the tint from spreading to other users of the same
                        // drawable resource.
                        DrawableCompat.setTint(
                            drawable.mutate(),
                            SettingsHelper(requireContext()).appColorDark2
                        )
                        drawable.start()
                    }
                }
            }
        } else {
            positiveButton?.setCompoundDrawablePadding(0)
            positiveButton?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, 0, 0
            )
        }
        negativeButton?.setEnabled(cancelable)
    }

    fun setPositiveButtonEnabled(enabled: Boolean) {
        positiveButton?.setEnabled(enabled)
    }

    open fun isCanceledOnTouchOutside(): Boolean {
        return true
    }

    open fun getThemeResId(): Int {
        return -1
    }

    /**
     * Returns the bundle key under which the state of a multiple selection dialog
     * is put into the positive result.
     *
     * @return The bundle key for storing multiple selection state.
     */
    open fun getMultiSelectionKey(): String {
        return KEY_MULTI_SELECTION
    }

    /**
     * Returns the bundle key under which the selected index of a single selection or items dialog
     * is put into the positive result.
     *
     * @return The bundle key for storing single selection state.
     */
    open fun getSingleSelectionKey(): String {
        return KEY_SINGLE_SELECTION
    }

    /**
     * Returns the text to be displayed on the negative (cancel) button of the dialog.
     *
     * If this method returns `null`, no negative button is added.
     *
     * @return The negative button label, or `null` to omit it.
     */
    open fun getNegativeText(): String? {
        return null
    }

    /**
     * Returns the text to be displayed on the positive (confirm) button of the dialog.
     *
     * If this method returns `null`, no positive button is added.
     *
     * @return The positive button label, or `null` to omit it.
     */
    open fun getPositiveText(): String? {
        return null
    }

    /**
     * Returns the message text to be shown in the dialog.
     *
     * If this method returns `null` or an empty string, no message will be displayed.
     *
     * @return The message text, or `null` to hide the message.
     */
    open fun getMessageText(): String? {
        return null
    }

    /**
     * Called when the dialog is cancelled.
     * If override this method, remember to invoke [sendNegativeResult] to send result.
     * Or customize your own way to response.
     *
     * @param dialog The dialog that is being cancelled.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling by back press or an outside touch reports a negative result, just like the
        // negative button does.
        sendNegativeResult()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::resultHolder.isInitialized) {
            resultHolder.saveState()?.let { outState.putBundle(KEY_HOLDER_STATE, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        val alertDialog = dialog as? AlertDialog ?: return
        // Only the platform message view is adjusted, which exists for Message content. It gets
        // 4dp of extra line spacing with a multiplier of 1. This runs on every resume.
        val textView = alertDialog.findViewById<View>(android.R.id.message) as? TextView
        textView?.setLineSpacing(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4f, textView.getResources().getDisplayMetrics()
            ),
            1f
        )
    }

    /**
     * Invoked when the negative button is clicked.
     *
     * By default, this sends a negative result and dismisses the dialog.
     */
    protected open fun onNegativeAction() {
        dismissWithNegativeResult()
    }

    /**
     * Invoked when the positive action is triggered (e.g., the user presses the confirm button).
     *
     * By default, this sends a positive result and dismisses the dialog.
     *
     * You can override this method to customize what happens when the positive button is clicked.
     */
    protected open fun confirmPositive() {
        performPositiveClick()
    }

    /**
     * Called when the dialog is shown, after the buttons are set up and
     * the result holder has updated the dialog.
     *
     * @param dialog The dialog instance.
     */
    open fun onDialogReady(dialog: Dialog?) {}

    sealed class Content {
        data class Message(val text: String) : Content()
        data class CustomView(val view: View) : Content()
        data class Items(val items: List<CharSequence>) : Content()

        @Parcelize
        data class SingleSelection(
            val items: List<CharSequence>,
            val defaultSelect: Int,
            val closeWhenSelected: Boolean,
        ) : Content(), Parcelable

        @Parcelize
        data class MultipleSelection(
            val items: List<CharSequence>,
            val defaultSelect: List<Boolean>,
        ) : Content(), Parcelable
    }

    /**
     * Defines how large the dialog should be displayed.
     *
     * Currently, only [DefaultSize] is supported. The size is calculated
     * from the screen height.
     */
    sealed class DialogSize {
        object DefaultSize : DialogSize()
    }

    private abstract class ResultHolder {
        abstract fun onItemSelected(which: Int)

        abstract fun saveState(): Bundle?

        open fun restoreState(state: Bundle) {}

        open fun updateDialog(alertDialog: Dialog?) {}

        private class SingleSelectionResultHolder(
            private var selectedIndex: Int,
            private val bundleKey: String
        ) : ResultHolder() {
            override fun onItemSelected(which: Int) {
                // The last tapped index wins. No range check is made, so the value is whatever the
                // list reported.
                this.selectedIndex = which
            }

            override fun saveState(): Bundle {
                return Bundle().apply {
                    putInt(bundleKey, selectedIndex)
                }
            }

            override fun restoreState(state: Bundle) {
                selectedIndex = state.getInt(bundleKey, selectedIndex)
            }
        }

        private class MultiSelectionResultHolder(
            private val selection: BooleanArray, private val bundleKey: String
        ) : ResultHolder() {
            override fun onItemSelected(which: Int) {
                // Each click flips the entry instead of taking the reported checked state, so this
                // copy matches the list only as long as every click toggles exactly once.
                selection[which] = !selection[which]
            }

            override fun saveState(): Bundle {
                return Bundle().apply {
                    putBooleanArray(bundleKey, selection)
                }
            }

            override fun restoreState(state: Bundle) {
                state.getBooleanArray(bundleKey)?.copyInto(selection)
            }

            // The positive button is enabled while at least one item is checked.
            override fun updateDialog(alertDialog: Dialog?) {
                (alertDialog as? AlertDialog)
                    ?.getButton(
                        DialogInterface.BUTTON_POSITIVE
                    )
                    ?.setEnabled(anyMatches(true))
            }

            fun anyMatches(targetState: Boolean): Boolean {
                return selection.contains(targetState)
            }
        }

        private class NoResultHolder : ResultHolder() {
            override fun onItemSelected(which: Int) {/*nothing to do*/
            }

            override fun saveState(): Bundle? = null
        }

        companion object ResultHolderFactory {
            fun create(
                content: Content?,
                bundleKeyForSingleSelection: String,
                bundleKeyForMultiSelection: String
            ): ResultHolder {
                return when (content) {
                    is Content.Message -> NoResultHolder()
                    is Content.Items -> SingleSelectionResultHolder(
                        0, bundleKeyForSingleSelection
                    )

                    is Content.SingleSelection -> SingleSelectionResultHolder(
                        content.defaultSelect, bundleKeyForSingleSelection
                    )

                    is Content.MultipleSelection -> MultiSelectionResultHolder(
                        content.defaultSelect.toBooleanArray(), bundleKeyForMultiSelection
                    )

                    is Content.CustomView -> NoResultHolder()
                    null -> NoResultHolder()
                }
            }
        }
    }
}
