/*
 * Configures a ChoiceDialogFragment entirely from its argument Bundle. The Builder collects texts,
 * an item list, a single selection, a theme, an action string and extras, and create() writes them
 * into a new Bundle. The overridden getters read those values back for the base class. Each stored
 * value is a private Bundle extension property whose delegate is given one key and a fallback, so
 * writes and reads share the same key. The content is chosen once, lazily, by buildChoice.
 * getSingleSelectionResult lets callers read a chosen index from a Bundle.
 */
package app.bus.dialog

import android.os.Bundle
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleBundleDelegate
import app.bus.contract.BundleCharSequenceArrayDelegate
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleParcelableDelegate
import app.bus.contract.BundleStringDelegate

class ChoiceDialog : ChoiceDialogFragment() {

    /**
     * These are member extension properties, usable only where a ChoiceDialog is the receiver in
     * scope, which is why create() wraps its writes in with(dialog); the second delegate argument
     * is the fallback for an absent key.
     */
    private var Bundle.titleText: String by BundleStringDelegate(BUNDLE_KEY_DIALOG_TITLE_TEXT, "")
    private var Bundle.descriptionText: String by BundleStringDelegate(BUNDLE_KEY_DIALOG_DESCRIPTION_TEXT, "")
    private var Bundle.positiveText: String by BundleStringDelegate(BUNDLE_KEY_DIALOG_POSITIVE_TEXT, "")
    private var Bundle.negativeText: String by BundleStringDelegate(BUNDLE_KEY_DIALOG_NEGATIVE_TEXT, "")
    private var Bundle.cancelable: Boolean by BundleBooleanDelegate(BUNDLE_KEY_DIALOG_CANCELABLE, false)
    /**
     * -1 is the no-theme fallback, matching the Builder default and getThemeResId when there are
     * no arguments.
     */
    private var Bundle.themeRes: Int by BundleIntDelegate(BUNDLE_KEY_THEME, -1)
    private var Bundle.actionKey: String by BundleStringDelegate(BUNDLE_KEY_ACTION, "")
    private var Bundle.extras: Bundle? by BundleBundleDelegate(BUNDLE_KEY_EXTRAS, null)
    /**
     * No fallback is passed for items, but the Builder always writes an array, which is empty when
     * setItems was never called.
     */
    private var Bundle.items: Array<CharSequence> by BundleCharSequenceArrayDelegate(BUNDLE_KEY_ITEMS)
    private var Bundle.singleSelection: Content.SingleSelection? by BundleParcelableDelegate<Content.SingleSelection>(BUNDLE_KEY_SINGLE_CHOICE, null)
    private var Bundle.multipleSelection: Content.MultipleSelection? by BundleParcelableDelegate<Content.MultipleSelection>(BUNDLE_KEY_MULTIPLE_CHOICE, null)
    /**
     * Result keys are handed to the base class through getMultiSelectionKey and
     * getSingleSelectionKey; getSingleSelectionResult reads the single one.
     */
    private val returnMultiSelectionKey: String = BUNDLE_KEY_RETURN_MULTI_SELECTION
    private val returnSingleSelectionKey: String = BUNDLE_KEY_RETURN_SINGLE_SELECTION

    /**
     * Built on the first read of content and kept for this instance's life, a null result
     * included, so later changes to the arguments are not picked up.
     */
    private val choice: Content? by lazy { buildChoice() }

    /**
     * Touching outside cancels when there are no arguments; otherwise the stored flag decides,
     * whose Builder default is true although the key's fallback is false.
     */
    override fun isCanceledOnTouchOutside(): Boolean {
        val args = arguments
        return if (null != args) args.cancelable else true
    }


    /**
     * The Builder's action string, stored as actionKey; null only when there are no arguments.
     */
    override val resultKey: String?
        get() {
            val args = arguments
            return if (null != args) args.actionKey else null
        }


    override fun getThemeResId(): Int {
        val args = arguments
        return if (null != args) args.themeRes else -1
    }


    /**
     * Present only when setExtras was called, since create skips the write for null.
     */
    override val extraArgs: Bundle?
        get() {
            val args = arguments
            return if (null != args) args.extras else null
        }

    override fun getMultiSelectionKey(): String {
        return returnMultiSelectionKey
    }

    override fun getSingleSelectionKey(): String {
        return returnSingleSelectionKey
    }


    override fun getNegativeText(): String? {
        val args = arguments
        return if (null != args) args.negativeText else null
    }

    override fun getPositiveText(): String? {
        val args = arguments
        return if (null != args) args.positiveText else null
    }


    /**
     * Returns the title text; the description reaches the base class only as Content.Message from
     * buildChoice.
     */
    override fun getMessageText(): String? {
        val args = arguments
        return if (null != args) args.titleText else null
    }


    override val content: Content?
        get() = choice

    // Picks the content type: multiple selection, single selection, item list, then plain description
    private fun buildChoice(): Content? {
        var choice: Content? = null
        val args = arguments ?: return null
        // Example: with setItems of "A" and "B" plus setDescriptionText("Hi") and no selection,
        // both selection checks see null and the result is Items of A and B, so the description is
        // not used as content.
        if (null != args.multipleSelection) {
            val items = args.multipleSelection!!.items
            val selected = args.multipleSelection!!.defaultSelect
            choice = Content.MultipleSelection(items, selected)
        } else if (null != args.singleSelection) {
            val items = args.singleSelection!!.items
            val defaultItem = args.singleSelection!!.defaultSelect
            val action = args.singleSelection!!.closeWhenSelected
            choice = Content.SingleSelection(items, defaultItem, action)
        } else if (args.items.isNotEmpty()) {
            val options = args.items.toList()
            choice = Content.Items(options)
        } else if (args.descriptionText.isNotEmpty()) {
            // Reached only when neither selection is stored and items is empty; an empty
            // description as well leaves choice null.
            choice = Content.Message(args.descriptionText)
        }
        return choice
    }

    /**
     * action is required and becomes the result key; cancelable defaults to true here, unlike
     * BannerDialog's Builder.
     */
    class Builder(private val action: String) {
        private var items: Array<CharSequence>? = null
        private var singleSelection: Content.SingleSelection? = null
        private var multipleSelection: Content.MultipleSelection? = null
        private var extras: Bundle? = null
        private var titleText: String = ""
        private var descriptionText: String = ""
        private var positiveText: String = ""
        private var negativeText: String = ""
        private var cancelable: Boolean = true
        private var themeRes: Int = -1

        /**
         * Null items become an empty array, so the stored array is never null and buildChoice can
         * test it with isNotEmpty.
         */
        fun build(): ChoiceDialog {
            return create(
                titleText,
                descriptionText,
                positiveText,
                negativeText,
                items ?: emptyArray(),
                singleSelection,
                multipleSelection,
                cancelable,
                themeRes,
                action,
                extras
            )
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setDescriptionText(text: String): Builder {
            this.descriptionText = text
            return this
        }

        fun setExtras(extra: Bundle): Builder {
            this.extras = extra
            return this
        }

        fun setItems(items: Array<CharSequence>): Builder {
            this.items = items
            return this
        }

        fun setNegativeText(text: String): Builder {
            this.negativeText = text
            return this
        }

        fun setPositiveText(text: String): Builder {
            this.positiveText = text
            return this
        }

        /**
         * A stored single selection comes before items and description in buildChoice.
         */
        fun setSingleSelection(items: List<CharSequence>, defaultSelect: Int, saveState: Boolean): Builder {
            this.singleSelection = Content.SingleSelection(items, defaultSelect, saveState)
            return this
        }

        fun setTitleText(text: String): Builder {
            this.titleText = text
            return this
        }

        companion object
    }

    companion object {
        /**
         * Keys are shared by the extension properties and getSingleSelectionResult, and each has
         * to be distinct or two values would overwrite each other in the Bundle.
         */
        private val BUNDLE_KEY_ACTION: String = "bundle_key_action"
        private val BUNDLE_KEY_THEME: String = "bundle_key_theme"
        private val BUNDLE_KEY_DIALOG_TITLE_TEXT: String = "bundle_key_dialog_title_text"
        private val BUNDLE_KEY_DIALOG_DESCRIPTION_TEXT: String =
            "bundle_key_dialog_description_text"
        private val BUNDLE_KEY_DIALOG_CANCELABLE: String = "bundle_key_dialog_cancelable"
        private val BUNDLE_KEY_EXTRAS: String = "bundle_key_extras"
        private val BUNDLE_KEY_DIALOG_POSITIVE_TEXT: String = "bundle_key_dialog_positive_text"
        private val BUNDLE_KEY_DIALOG_NEGATIVE_TEXT: String = "bundle_key_dialog_negative_text"
        private val BUNDLE_KEY_RETURN_SINGLE_SELECTION: String =
            "bundle_key_return_single_selection"
        private val BUNDLE_KEY_RETURN_MULTI_SELECTION: String = "bundle_key_return_multi_selection"
        private val BUNDLE_KEY_ITEMS: String = "bundle_key_items"
        private val BUNDLE_KEY_SINGLE_CHOICE: String = "bundle_key_single_choice"
        private val BUNDLE_KEY_MULTIPLE_CHOICE: String = "bundle_key_multiple_choice"


        /**
         * Every value is written into one Bundle before it is attached, so the getters and
         * buildChoice see a complete set.
         */
        private fun create(
            titleText: String, descriptionText: String, positiveText: String, negativeText: String,
            items: Array<CharSequence>, selectionChoice: Content.SingleSelection?,
            multipleChoice: Content.MultipleSelection?, cancelable: Boolean, themeRes: Int, action: String, extra: Bundle?
        ): ChoiceDialog {
            val dialog = ChoiceDialog()
            val args = Bundle()
            // with(dialog) supplies the receiver that the private member extension properties
            // need; the values themselves are written into args.
            with(dialog) {
                args.titleText = titleText
                args.descriptionText = descriptionText
                args.positiveText = positiveText
                args.negativeText = negativeText
                args.items = items
                args.singleSelection = selectionChoice
                args.multipleSelection = multipleChoice
                args.cancelable = cancelable
                args.themeRes = themeRes
                args.actionKey = action
                // Skipping null leaves the key absent, so extraArgs returns the null fallback.
                if (null != extra) {
                    args.extras = extra
                }
            }
            dialog.arguments = args
            return dialog
        }

        /**
         * Reads the index stored under the single-selection result key, falling back to selection;
         * for example, a null Bundle or one without the key gives selection itself, and a Bundle
         * holding 3 gives 3.
         */
        fun getSingleSelectionResult(args: Bundle?, selection: Int): Int {
            val selectedItem = args?.getInt(BUNDLE_KEY_RETURN_SINGLE_SELECTION, selection)
            return selectedItem ?: selection
        }
    }
}
