/*
 * Shows a choice dialog with a banner image, title, scrollable description and up to two buttons,
 * configured entirely through the fragment's argument Bundle. The Builder collects texts, banner,
 * cancelability and an optional deep link, and the private create function writes them into
 * arguments through the Bundle extension properties. The content getter later reads the same
 * properties back to fill the inflated layout. When a deep link is set and parses under a
 * supported scheme, extraArgs packs a DeepLinkAction plus both button texts into a Bundle, which
 * callers unpack with getDeepLinkExtra, getPositiveText and getNegativeText.
 */
package app.preference.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleStringDelegate
import app.bus.dialog.ChoiceDialogFragment
import promo.popup.PopUp
import app.resources2.ColorResources
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity

class MigrationDialog : ChoiceDialogFragment() {

    /**
     * Each extension property reads and writes one Bundle key, so create and the getters below
     * share these keys; the second delegate argument is the value used as a default.
     */
    private var Bundle.dialogAction by BundleStringDelegate("bundle_key_action_id", "")
    private var Bundle.bannerRes by BundleIntDelegate("bundle_key_dialog_banner_res", -1)
    private var Bundle.positiveText by BundleStringDelegate("bundle_key_dialog_positive_text", "")
    private var Bundle.negativeText by BundleStringDelegate("bundle_key_dialog_negative_text", "")
    private var Bundle.titleText by BundleStringDelegate("bundle_key_dialog_title_text", "")
    private var Bundle.descriptionText by BundleStringDelegate("bundle_key_dialog_description_text", "")
    private var Bundle.cancelable by BundleBooleanDelegate("bundle_key_dialog_cancelable", false)
    /**
     * The builder stores -1 here when no colour was chosen, and content treats -1 as a signal to
     * use the colour resource instead.
     */
    private var Bundle.bannerBackgroundColor by BundleIntDelegate("bundle_key_dialog_banner_background_color")
    private var Bundle.actionDeepLink by BundleStringDelegate("bundle_key_dialog_action_deep_link")

    private lateinit var bannerImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var internalPositiveButton: Button
    private lateinit var internalNegativeButton: Button

    /**
     * True only when there are no arguments; otherwise the stored cancelable flag decides, with
     * false as the delegate default.
     */
    override fun isCanceledOnTouchOutside(): Boolean = arguments?.run { cancelable } ?: true
    /**
     * Results of this dialog are reported under the action id passed to Builder.
     */
    override val resultKey: String? get() = arguments?.run { dialogAction }
    override val dialogSize: DialogSize? get() = null

    override val extraArgs: Bundle? get() {
        // An absent or empty deep link leaves the base extra args unchanged.
        val deepLink = arguments?.let { it.actionDeepLink } ?: ""
        return if (deepLink.isEmpty()) {
            super.extraArgs
        } else {
            // requireContext throws when the fragment is not attached, so extraArgs must be read
            // while attached.
            val action = parseDeepLink(deepLink, requireContext())
            // A link that does not parse or has an unsupported scheme gives null and also falls
            // back to super.extraArgs.
            when {
                action != null -> Bundle().apply {
                    // These three keys are the ones getDeepLinkExtra, getPositiveText and
                    // getNegativeText read back.
                    putParcelable("bundle_key_extra_deeplink", action)
                    putString("bundle_key_dialog_positive_text", arguments?.let { it.positiveText })
                    putString("bundle_key_dialog_negative_text", arguments?.let { it.negativeText })
                }
                else -> super.extraArgs
            }
        }
    }

    override val content: Content get() {
        // Each read of content inflates a fresh layout and rebinds the lateinit views, so the
        // fields point at the views from the latest call.
        val inflater = LayoutInflater.from(context)
        val spotlightView = inflater.inflate(LayoutIds.dialog_migration, null).apply {
            bannerImageView = findViewById(ViewIds.banner_image_view)
            titleTextView = findViewById(ViewIds.title_text_view)
            descriptionTextView = findViewById(ViewIds.description_text_view)
            internalPositiveButton = findViewById(ViewIds.internal_positive_button)
            internalNegativeButton = findViewById(ViewIds.internal_negative_button)
        }
        // The view fields must be assigned in the block above before this block runs. Without
        // arguments the views keep their layout defaults, but the click listeners are still
        // attached.
        arguments?.run {
            bannerImageView.setImageResource(bannerRes)
            bannerImageView.setBackgroundColor(
                if (bannerBackgroundColor == -1) context?.let {
                    ContextCompat.getColor(
                        requireContext(),
                        ColorResources.dialog_migration_banner_bg_color
                    )
                } ?: -1 else bannerBackgroundColor
            )
            titleTextView.text = titleText
            descriptionTextView.text = descriptionText
            internalPositiveButton.text = positiveText
            internalNegativeButton.text = negativeText
            // An empty negative text hides the button; for example, a popup with an empty
            // cancelText shows only the positive button.
            internalNegativeButton.visibility = if (negativeText.isEmpty()) View.GONE else View.VISIBLE
        }
        // Lets a long description scroll inside its TextView instead of being cut off.
        descriptionTextView.movementMethod = ScrollingMovementMethod()
        // Clicks are routed to the base class's positive and negative handling through the two
        // private methods below.
        internalPositiveButton.setOnClickListener(::onPositiveClicked)
        internalNegativeButton.setOnClickListener(::onNegativeClicked)
        return Content.CustomView(spotlightView)
    }

    /**
     * Only the action id is required. The defaults are the stock migration banner, empty texts,
     * cancelable true, no colour override and no deep link.
     */
    class Builder(private val dialogAction: String) {

        private var bannerRes: Int = ResourceIds.dialog_migration_banner
        private var titleText: String = ""
        private var descriptionText: String = ""
        private var positiveText: String = ""
        private var negativeText: String = ""
        private var cancelable: Boolean = true
        private var bannerBackgroundColor: Int = -1
        private var deepLinkUrl: String = ""

        /**
         * A null value keeps the current banner, so a popup without a bannerRes keeps the default
         * image.
         */
        fun setBannerRes(bannerRes: Int?): Builder {
            bannerRes?.let { this.bannerRes = it }
            return this
        }

        fun setTitleText(text: String): Builder {
            this.titleText = text
            return this
        }

        fun setDescriptionText(text: String): Builder {
            this.descriptionText = text
            return this
        }

        fun setPositiveText(text: String): Builder {
            this.positiveText = text
            return this
        }

        fun setNegativeText(text: String): Builder {
            this.negativeText = text
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        /**
         * Copies six popup fields. Each setter touches a different field, so their order does not
         * matter. The chain ends with setBannerRes, so the result is still a Builder for further
         * calls.
         */
        fun applyPopup(popup: PopUp) = setTitleText(popup.title)
                    .setDescriptionText(popup.description)
                    .setPositiveText(popup.actionText)
                    .setNegativeText(popup.cancelText)
                    .setDeepLink(popup.action)
                    .setBannerRes(popup.bannerRes)

        fun setDeepLink(deepLink: String): Builder {
            this.deepLinkUrl = deepLink
            return this
        }

        /**
         * Each call makes a new dialog from the builder's current values, so the same builder can
         * produce several dialogs.
         */
        fun build(): MigrationDialog {
            return MigrationDialog.create(
                dialogAction = dialogAction,
                bannerRes = bannerRes,
                positiveText = positiveText,
                negativeText = negativeText,
                titleText = titleText,
                descriptionText = descriptionText,
                cancelable = cancelable,
                bannerBackgroundColor = bannerBackgroundColor,
                deepLinkUrl = deepLinkUrl
            )
        }
    }

    companion object {

        private fun create(
            dialogAction: String,
            bannerRes: Int,
            positiveText: String,
            negativeText: String,
            titleText: String,
            descriptionText: String,
            cancelable: Boolean,
            bannerBackgroundColor: Int,
            deepLinkUrl: String
        ) = MigrationDialog().apply {
            // Values live in the fragment arguments, so they survive the fragment being recreated
            // by the system.
            arguments = Bundle().apply {
                this.dialogAction = dialogAction
                this.bannerRes = bannerRes
                this.positiveText = positiveText
                this.negativeText = negativeText
                this.titleText = titleText
                this.descriptionText = descriptionText
                this.cancelable = cancelable
                this.bannerBackgroundColor = bannerBackgroundColor
                this.actionDeepLink = deepLinkUrl
            }
        }

        fun getMigrationDeepLink(context: Context): String {
            return context.getString(ResourceIds2.SUPPORTED_SCHEME) + "://requestMigration"
        }

        /**
         * Null when the bundle is null or holds no action under this key.
         */
        fun getDeepLinkExtra(bundle: Bundle?) = bundle?.getParcelable<DeepLinkAction>(
            "bundle_key_extra_deeplink"
        )

        fun parseDeepLink(deeplink: String, context: Context): DeepLinkAction? {
            // A parse exception becomes null, and a null uri makes the result null.
            val uri = try { Uri.parse(deeplink) } catch (e: Exception) { null }
            val scheme = uri?.scheme
            return when {
                // The scheme must match one of the two supported schemes exactly, with case
                // counting, unlike the host checks below.
                uri == null || !isMigrationDeepLink(scheme, context) -> null
                // Host matching ignores case, so "REQUESTMIGRATION" also matches. Any other host,
                // including a missing one, yields Navigation carrying the whole uri.
                uri.host?.equals("requestMigration", ignoreCase = true) == true ->
                    DeepLinkAction.RequestMigration.instance
                uri.host?.equals("smartRating", ignoreCase = true) == true ->
                    DeepLinkAction.SmartRating.instance
                else -> DeepLinkAction.Navigation(uri)
            }
        }

        private fun isMigrationDeepLink(scheme: String?, context: Context): Boolean {
            val supportedUprScheme = context.getString(ResourceIds2.SUPPORTED_SCHEME)
            val ialeBasedScheme = context.getString(ResourceIds2.SUPPORTED_SCHEME_IALE_BASED)

            // A null scheme matches neither string.
            return scheme == supportedUprScheme || scheme == ialeBasedScheme
        }

        /**
         * Negative button text carried in the extra args, if any
         */
        fun getNegativeText(bundle: Bundle?): String? {
            // The as? cast yields null when the key is absent or holds something other than a
            // String.
            return bundle?.get("bundle_key_dialog_negative_text") as? String
        }

        /**
         * Positive button text carried in the extra args, if any
         */
        fun getPositiveText(bundle: Bundle?): String? {
            return bundle?.get("bundle_key_dialog_positive_text") as? String
        }
    }

    private fun onPositiveClicked(v: View) {
        performPositiveClick()
    }

    private fun onNegativeClicked(v: View) {
        dismissWithNegativeResult()
    }

    /**
     * Action parsed from the dialog's deep link
     */
    sealed class DeepLinkAction: Parcelable {

        /**
         * Opens the given deep link uri through SplashActivity
         */
        data class Navigation(private val deepLink: Uri): DeepLinkAction() {

            /**
             * Starts SplashActivity with the stored uri as the intent data.
             */
            fun open(activity: Activity) {
                val intent = Intent(activity, SplashActivity::class.java)
                intent.data = deepLink
                activity.startActivity(intent)
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // Only the uri is written, and createFromParcel reads it back with Navigation's
                // class loader.
                dest.writeParcelable(deepLink, flags)
            }

            override fun describeContents() = 0

            companion object CREATOR : Parcelable.Creator<Navigation> {
                override fun createFromParcel(parcel: Parcel) = Navigation(
                    parcel.readParcelable(Navigation::class.java.classLoader) as Uri
                )
                override fun newArray(size: Int) = arrayOfNulls<Navigation>(size)
            }
        }

        /**
         * Migration request
         */
        class RequestMigration private constructor(): DeepLinkAction() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // The int carries no data. createFromParcel consumes it and returns the shared
                // instance, so an unparcelled action is the same object parseDeepLink returned.
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            companion object CREATOR : Parcelable.Creator<RequestMigration> {
                /**
                 * The private constructor leaves this as the only RequestMigration, so an identity
                 * check against instance works as well as a type check.
                 */
                val instance = RequestMigration()
                override fun createFromParcel(parcel: Parcel) = instance.also { parcel.readInt() }
                override fun newArray(size: Int) = arrayOfNulls<RequestMigration>(size)
            }
        }

        /**
         * Smart rating request
         */
        class SmartRating private constructor(): DeepLinkAction() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            companion object CREATOR : Parcelable.Creator<SmartRating> {
                /**
                 * As with RequestMigration, this is the only instance, and createFromParcel
                 * returns it after reading the placeholder int.
                 */
                val instance = SmartRating()
                override fun createFromParcel(parcel: Parcel) = instance.also { parcel.readInt() }
                override fun newArray(size: Int) = arrayOfNulls<SmartRating>(size)
            }
        }
    }
}
