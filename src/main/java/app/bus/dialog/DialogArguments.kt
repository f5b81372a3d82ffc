/*
 * Keeps the banner dialog's settings in its arguments Bundle: the id, banner resource, button,
 * title and description texts, the cancel flag and the banner background color. Each setting is a
 * private Bundle extension property delegated to a Bundle*Delegate under its own key string.
 * DialogArguments wraps these in get/set pairs, so callers never handle the keys themselves. A
 * getter reads back what the matching setter wrote on the same Bundle.
 */
package app.bus.dialog

import android.os.Bundle
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleIntDelegate
import app.bus.contract.BundleStringDelegate

/**
 * Unlike the other keys, this one has no "dialog" part. It must stay the same wherever the id is
 * written and read.
 */
private var Bundle.dialogID: Int by BundleIntDelegate("bundle_key_routes", -1)

/**
 * The second delegate argument gives each property its fallback value: -1 for ints, an empty
 * string for texts and false for cancelable.
 */
private var Bundle.bannerRes: Int by BundleIntDelegate("bundle_key_dialog_banner_res", -1)

private var Bundle.positiveText: String by BundleStringDelegate("bundle_key_dialog_positive_text", "")

private var Bundle.negativeText: String by BundleStringDelegate("bundle_key_dialog_negative_text", "")

private var Bundle.titleText: String by BundleStringDelegate("bundle_key_dialog_title_text", "")

private var Bundle.descriptionText: String by BundleStringDelegate("bundle_key_dialog_description_text", "")

private var Bundle.cancelable: Boolean by BundleBooleanDelegate("bundle_key_dialog_cancelable", false)

/**
 * This is the only delegate built without a second argument, so no fallback value is passed here.
 */
private var Bundle.bannerBackgroundColor: Int by BundleIntDelegate("bundle_key_dialog_banner_background_color")

/**
 * Reads and writes the banner dialog's settings in its arguments Bundle.
 */
object DialogArguments {
    // Each getter and setter just forwards to the extension property, because those properties are
    // private to this file.
    fun getDialogID(args: Bundle): Int = args.dialogID
    fun setDialogID(args: Bundle, value: Int) { args.dialogID = value }
    fun getBannerRes(args: Bundle): Int = args.bannerRes
    fun setBannerRes(args: Bundle, value: Int) { args.bannerRes = value }
    fun getPositiveText(args: Bundle): String = args.positiveText
    fun setPositiveText(args: Bundle, value: String) { args.positiveText = value }
    fun getNegativeText(args: Bundle): String = args.negativeText
    fun setNegativeText(args: Bundle, value: String) { args.negativeText = value }
    fun getTitleText(args: Bundle): String = args.titleText
    fun setTitleText(args: Bundle, value: String) { args.titleText = value }
    fun getDescriptionText(args: Bundle): String = args.descriptionText
    fun setDescriptionText(args: Bundle, value: String) { args.descriptionText = value }
    fun getCancelable(args: Bundle): Boolean = args.cancelable
    fun setCancelable(args: Bundle, value: Boolean) { args.cancelable = value }
    fun getBannerBackgroundColor(args: Bundle): Int = args.bannerBackgroundColor
    fun setBannerBackgroundColor(args: Bundle, value: Int) { args.bannerBackgroundColor = value }
}
