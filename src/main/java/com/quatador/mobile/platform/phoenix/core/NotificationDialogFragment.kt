/*
 * Shows a floating notification dialog at the bottom of the screen, configured through a chain of
 * companion calls followed by create(). The companion writes every setting into one Bundle shared
 * by all instances, and it keeps the button listeners and two behaviour flags in companion fields.
 * Values left from an earlier notification therefore carry over unless set again, and every
 * setting must be made before create(). The fragment reads that Bundle in onViewCreated to fill
 * the title, content, icon, background and buttons and to place its window. onStart and onStop
 * check the companion flags as they stand when they run.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import databinding.FloatingNotificationBinding
import kotlin.math.roundToInt

internal open class NotificationDialogFragment : DialogFragment() {
    private var _binding: FloatingNotificationBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding: FloatingNotificationBinding
        get() = _binding!!
    open var button1Listener: View.OnClickListener = View.OnClickListener { }
    open var button2Listener: View.OnClickListener = View.OnClickListener { }

    companion object {

        /**
         * Every builder call writes into this single Bundle, and create() hands it to each new
         * fragment as its arguments, so all fragments made through the companion see the same
         * keys.
         */
        private val sharedArguments = Bundle()
        private var allowBackgroundInteraction = false
        private var allowAutoDismiss = false
        /**
         * -1 means no ratio was set; onViewCreated then takes the offset from a theme attribute.
         */
        private var bottomOffsetRatio = -1

        private var sharedButton1Listener: View.OnClickListener = View.OnClickListener { _ -> }
        private var sharedButton2Listener: View.OnClickListener = View.OnClickListener { }

        fun create(): NotificationDialogFragment {
            val notificationDialogFragment = NotificationDialogFragment()

            notificationDialogFragment.button1Listener = sharedButton1Listener
            notificationDialogFragment.button2Listener = sharedButton2Listener
            notificationDialogFragment.arguments = sharedArguments

            // This runs after the arguments are assigned but writes into the same Bundle. It
            // rewrites the key with the last ratio passed to bottomOffsetRatio, or -1 if none was
            // passed.
            sharedArguments.putInt("BottomOffsetRatio", bottomOffsetRatio)
            return notificationDialogFragment

        }

        fun withType(type: Int): Companion {
            sharedArguments.putInt("TypeKey", type)
            return this
        }

        fun withMediaIdIdentifier(mediaIdIdentifier: String?): Companion {
            sharedArguments.putString("MediaIdIdentifierKey", mediaIdIdentifier)
            return this
        }

        fun grantAccessScreen(grantAccessScreen: Boolean): Companion {
            sharedArguments.putBoolean("GrantAccessScreenKey", grantAccessScreen)
            return this
        }

        fun mediaHeight(mediaHeight: Int): Companion {
            sharedArguments.putInt("MediaHeightKey", mediaHeight)
            return this
        }

        /**
         * Also stored in the companion field that onStop reads, so the latest call governs every
         * instance, not only the one created after it.
         */
        fun allowAutoDismiss(allowAutoDismiss: Boolean): Companion {
            sharedArguments.putBoolean("ShouldAllowAutoDismiss", allowAutoDismiss)
            this.allowAutoDismiss = allowAutoDismiss
            return this
        }

        fun allowBackgroundInteraction(allowInteraction: Boolean): Companion {
            sharedArguments.putBoolean("ShouldAllowInteractionWithBackground", allowInteraction)
            this.allowBackgroundInteraction = allowInteraction
            return this
        }

        fun bottomOffsetRatio(bottomOffsetRatio: Int): Companion {
            sharedArguments.putInt("BottomOffsetRatio", bottomOffsetRatio)
            this.bottomOffsetRatio = bottomOffsetRatio
            return this
        }

        /**
         * A null listener keeps the previously stored one, including one left from an earlier
         * notification.
         */
        fun button1Text(buttonText1: String, listener: View.OnClickListener?): Companion {
            sharedArguments.putString("ButtonTextKey1", buttonText1)
            listener?.let {
                this.sharedButton1Listener = listener
            }
            return this
        }

        fun button2Text(buttonText2: String, listener: View.OnClickListener?): Companion {
            sharedArguments.putString("ButtonTextKey2", buttonText2)
            listener?.let {
                this.sharedButton2Listener = listener
            }
            return this
        }

        fun contentText(contentText: String): Companion {
            sharedArguments.putString("ContentKey", contentText)
            return this
        }

        fun iconUrl(iconUrl: String?): Companion {
            sharedArguments.putString("IconUrlKey", iconUrl)
            return this
        }

        fun iconRes(drawable: Int): Companion {
            sharedArguments.putInt("IconKey", drawable)
            return this
        }

        fun leftBackground(drawable: Int): Companion {
            sharedArguments.putInt("LeftBackgroundKey", drawable)
            return this
        }

        fun showCloseButton(shouldShowCloseButton: Boolean): Companion {
            sharedArguments.putBoolean("ShouldShowCLoseButton", shouldShowCloseButton)
            return this
        }

        fun titleText(titleText: String): Companion {
            this.sharedArguments.putString("TitleKey", titleText)
            return this
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The style is applied before inflation so the inflated views resolve its attributes. A
        // stateValue of 0 selects the default style, and force false keeps attributes the theme
        // already defines.
        retainInstance = true
        context?.let {
            if (ProcessState.stateValue == 0) {
                it.theme.applyStyle(StyleResourceIds.defaultTheme, false)
            } else {
                it.theme.applyStyle(ProcessState.stateValue, false)

            }
        }
        _binding = FloatingNotificationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // Remove the dimming factor and allow tap to affect behind this dialog
        if (allowBackgroundInteraction) {
            // dimAmount 0 removes the dimming, and passing 32 as both value and mask changes only
            // that one window flag bit.
            val window = dialog?.window!!
            val lp = window.attributes
            lp.dimAmount = 0.0f
            window.setFlags(32, 32)
            window.attributes = lp
        }
    }

    override fun onStop() {
        super.onStop()
        if (allowAutoDismiss) {
            // Allows state loss because onStop can run after the host has saved its state.
            dismissAllowingStateLoss()
        }
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.window?.setBackgroundDrawable(context?.getDrawable(DrawableResourceIds.floatingNotificationBackground))


        arguments!!.run {

            val buttonTextKey1 = getString("ButtonTextKey1")
            val buttonTextKey2 = getString("ButtonTextKey2")
            val shouldShowClose = getBoolean("ShouldShowCLoseButton")

            dialog?.window?.attributes?.let { lp ->

                lp.width = ViewGroup.LayoutParams.MATCH_PARENT

                //get offset from argument
                val peekHeightRatio = getInt("BottomOffsetRatio", -1).takeIf { it != -1 }
                        ?: UiUtils.ThemeUtils.resolveThemeAttribute(context!!, AttrResourceIds.floatingNotificationBottomOffset).data

                // The ratio is a percentage of the full screen height taken from system resources.
                // A ratio of 10 on a 2000-pixel screen gives y = 200, which with bottom gravity
                // lifts the dialog 200 pixels.
                lp.y = (Resources.getSystem().displayMetrics.heightPixels *
                        (peekHeightRatio.toFloat() / 100)).roundToInt()

                dialog?.window?.attributes = lp
            }

            // An empty title or content hides its view; the text is still assigned afterwards.
            if (TextUtils.isEmpty(getString("TitleKey"))) {
                binding.title.visibility = View.GONE
            }
            if (TextUtils.isEmpty(getString("ContentKey"))) {
                binding.content.visibility = View.GONE
            }
            binding.title.text = getString("TitleKey")
            binding.content.text = getString("ContentKey")
            // A value of 0 means no background was set. A resource that cannot be found is
            // ignored, and the layout's own background stays.
            getInt("LeftBackgroundKey", 0)
                    .takeIf { it != 0 }
                    ?.let {
                        try {
                            binding.background.background = getDrawableFromArgs("LeftBackgroundKey")
                        } catch (e: Resources.NotFoundException) {
                        }
                    }

            // A non-empty icon URL takes precedence and is loaded through the shared HTTP client.
            // Only without a URL is the IconKey drawable used, through the overridable iconView.
            if (!TextUtils.isEmpty(getString("IconUrlKey", ""))) {
                val iconUrl = getString("IconUrlKey")
                ImageLoader.load(AccountHttpClient.getInstance(context).client,
                        context,
                        iconUrl,
                        binding.phoenixFloatingNotificationIcon)
            } else if (getInt("IconKey", 0) != 0) {
                try {
                    iconView.setImageDrawable(getDrawableFromArgs("IconKey"))
                } catch (e: Resources.NotFoundException) {
                }
            }

            // The button row is hidden only when both texts are empty. If just one is set, both
            // buttons are still bound and the other shows empty text.
            if (TextUtils.isEmpty(buttonTextKey1) && TextUtils.isEmpty(buttonTextKey2)) {
                binding.buttons.visibility = View.GONE
            } else {
                bindButtons(view, buttonTextKey1, buttonTextKey2)
            }
            // Without the close flag the key reads false, so the close button is hidden by
            // default.
            if (shouldShowClose) {
                binding.close.setOnClickListener { this@NotificationDialogFragment.dismiss() }
            } else {
                binding.close.visibility = View.GONE
            }

        }

    }
    open val iconView: ImageView
        get() = binding.phoenixFloatingNotificationIcon

    private fun bindButtons(view: View, buttonTextKey1: String?, buttonTextKey2: String?) {

        val button1 = binding.phoenixFloatingNotificationButton1
        val button2 = binding.phoenixFloatingNotificationButton2

        button1.text = buttonTextKey1
        button2.text = buttonTextKey2

        button1.setOnClickListener(button1Listener)
        button2.setOnClickListener(button2Listener)

    }

    /**
     * Reads the drawable resource id stored under bundleKey and returns null when the fragment has
     * no activity. A bad id throws Resources.NotFoundException, which the callers above catch.
     */
    open fun getDrawableFromArgs(bundleKey: String): Drawable? {
        val args = arguments!!
        return activity?.resources?.getDrawable(args.getInt(bundleKey))
    }

}
