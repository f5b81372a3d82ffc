/*
 * Shows a list of ActionItems in a dialog built on ChoiceDialogFragment and reports the tapped row
 * as a positive result. newInstance stores the result key, title, items, cancel text, optional
 * extras and stay-open flag in the arguments Bundle through delegated extension properties. Every
 * getter reads these back from arguments, so the settings live only in that Bundle. The content
 * getter inflates the layout and fills a RecyclerView with an ActionAdapter. The adapter's click
 * listener builds a result Bundle and hands it to performPositiveClick.
 */
package app.bus.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleBundleDelegate
import app.bus.contract.BundleParcelableListDelegate
import app.bus.contract.BundleStringDelegate
import app.resources2.R

class ActionSheetFragment : ChoiceDialogFragment() {

    interface ActionClickListener {
        fun onActionClick(action: String)
    }
    /**
     * Every click checks this flag, and while it is false a tap returns without producing any
     * result. The private setter means only this class can change it.
     */
    var clicksEnabled = true
        private set

    /**
     * These extension properties keep each argument under its own key. Because they are declared
     * inside the fragment, newInstance must set them within with(fragment).
     */
    private var Bundle.action: String by BundleStringDelegate(BUNDLE_KEY_ACTION)

    private var Bundle.title: String by BundleStringDelegate(BUNDLE_KEY_TITLE)

    private var Bundle.actionItems: ArrayList<ActionItem> by BundleParcelableListDelegate<ActionItem>(BUNDLE_KEY_ACTION_ITEMS)

    private var Bundle.cancelText: String by BundleStringDelegate(BUNDLE_KEY_CANCEL_TEXT)

    private var Bundle.extras: Bundle? by BundleBundleDelegate(BUNDLE_KEY_EXTRAS)

    private var Bundle.shouldNotDismissWhenPositiveClick: Boolean by BundleBooleanDelegate(BUNDLE_KEY_CLOSE_WHEN_CLICK_POSITIVE)

    /**
     * Missing arguments fall back to false.
     */
    override fun shouldStayOpenAfterPositive(): Boolean = arguments?.let{ it.shouldNotDismissWhenPositiveClick } ?: false



    override val resultKey: String?
        get() = arguments?.let{ it.action }

    /**
     * The whole arguments Bundle is passed to the base class, not just the stored extras.
     */
    override val extraArgs: Bundle?
        get() = arguments

    override fun getNegativeText(): String? {
        return arguments?.let{ it.cancelText }
    }

    override fun getMessageText(): String? {
        return arguments?.let{ it.title }
    }

    /**
     * Each read of this getter inflates a new view and builds a new adapter. The layout is
     * inflated with a null root, which is why the InflateParams lint check is suppressed.
     */
    @get:SuppressLint("InflateParams")
    override val content: Content get() {
        // Missing arguments give an empty list, so the sheet shows no rows.
        val actions = arguments?.let{ it.actionItems } ?: emptyList()
        val onAdapterClicked = object : ActionAdapter.OnActionClickedListener {
            override fun onActionClicked(position: Int, extra: Parcelable?) {
                if (!clicksEnabled) {
                    return
                }


                // Tapping the third row puts 2 under BUNDLE_KEY_CLICKED_ACTION. The extras are
                // added afterwards with putAll, so an extra stored under the same key would
                // overwrite this value.
                val result = Bundle()
                result.putInt(BUNDLE_KEY_CLICKED_ACTION, position)
                result.putParcelable(BUNDLE_KEY_CLICKED_EXTRA, extra)

                val extras = arguments?.let{ it.extras }
                if (extras != null) {
                    result.putAll(extras)
                }

                performPositiveClick(result)
            }
        }

        val adapter = ActionAdapter(actions, onAdapterClicked)
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_action_sheet, null)
        // The !! makes a layout without this id fail at once with a NullPointerException.
        val recyclerView = view.findViewById<RecyclerView>(R.id.action_items_recycle_view)!!
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        return Content.CustomView(view)
    }

    companion object {

        /**
         * Provide result key 'action'; the result holds the clicked position, the clicked ActionItem extra
         * (if provided) and the given extras.
         *
         * @param closeWhenClickPositive If true won't automatically close, need to left to manually close.
         */
        fun newInstance(action: String, title: String, actions: ArrayList<ActionItem>,
                        cancelText: String = "",
                        extras: Bundle? = null,
                        closeWhenClickPositive: Boolean = false): ActionSheetFragment {
            val fragment = ActionSheetFragment()

            val args = Bundle()
            with(fragment) {
                args.action = action
                args.title = title
                args.cancelText = cancelText
                args.actionItems = actions
                if (extras != null) {
                    args.extras = extras
                }
                args.shouldNotDismissWhenPositiveClick = closeWhenClickPositive
            }

            fragment.arguments = args

            return fragment
        }

        /**
         * The private keys name the stored arguments. The two internal keys let code in the same
         * module read the result Bundle.
         */
        private const val BUNDLE_KEY_ACTION = "bundle_key_action"
        private const val BUNDLE_KEY_TITLE = "bundle_key_title"
        private const val BUNDLE_KEY_CANCEL_TEXT = "bundle_key_cancel_text"
        private const val BUNDLE_KEY_ACTION_ITEMS = "bundle_key_action_items"
        private const val BUNDLE_KEY_EXTRAS = "bundle_key_extras"
        private const val BUNDLE_KEY_CLOSE_WHEN_CLICK_POSITIVE = "bundle_key_close_when_click_positive"
        internal const val BUNDLE_KEY_CLICKED_ACTION = "bundle_key_clicked_action"
        internal const val BUNDLE_KEY_CLICKED_EXTRA = "bundle_key_clicked_extra"

    }
}
