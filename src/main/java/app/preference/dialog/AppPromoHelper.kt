/*
 * Drives an Activity's promotion pop-ups and the dialogs that follow them. showAppPrompt asks the
 * companion's selectPromotion for the first PopUpManager that has a pop-up for the given page. It
 * then shows that pop-up as a non-cancelable MigrationDialog under the
 * "bus_common_action_app_promo" request key. observeResults must be registered on the activity for
 * results to be handled. A positive result runs the dialog's deep-link action, while any other
 * result on a smart-rating pop-up logs the click and opens a send-mail confirmation ChoiceDialog.
 * That dialog's answer arrives under a second request key, is logged, and on confirmation starts a
 * feedback email.
 */
package app.preference.dialog

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.bus.dialog.ChoiceDialog
import app.nav.ScreenRoute
import app.params.QueryParams
import app.resources2.ResourceIds2
import app.util3.requestAppReview
import app.util3.sendFeedbackEmail
import app.util3.setFragmentResultListenerWithFallback
import app.util3.showDialogFragment
import app.util3.showFragmentSafely
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import promo.popup.PopUp
import promo.popup.PopUpManager

/**
 * Helper class that encapsulates promo dialog logic. Allows any Activity to pick the next
 * promotion to show by calling [showAppPrompt] and to handle the results of the promo and
 * send mail confirmation dialogs by calling [observeResults].
 */
class AppPromoHelper(private val activity: AppCompatActivity) {

    /**
     * Registers listeners tied to the activity's lifecycle for both request keys. The keys must
     * stay equal to those passed to the MigrationDialog and ChoiceDialog builders, or results are
     * never delivered. onFallback is invoked only for a RequestMigration action.
     */
    fun observeResults(onFallback: (() -> Unit)? = null) {
        activity.supportFragmentManager.setFragmentResultListenerWithFallback(
            requestKey = "bus_common_action_app_promo",
            lifecycleOwner = activity,
            onPositive = { handleAppPromoResult(it, onFallback) },
            onOther = { showSendMailConfirm(it) },
        )
        activity.supportFragmentManager.setFragmentResultListenerWithFallback(
            requestKey = "bus_common_action_send_mail_confirm",
            lifecycleOwner = activity,
            onPositive = { onSendMailConfirmed(it) },
            onOther = { onSendMailCancelled(it) },
        )
    }

    /**
     * Dispatches on the deep-link action stored in the result. Navigation opens its target,
     * RequestMigration hands off to the caller's fallback (nothing happens when it is null), and
     * SmartRating logs the click with the promo tag before requesting an app review.
     */
    private fun handleAppPromoResult(result: Bundle, onFallback: (() -> Unit)?) {
        @Suppress("IfThenToWhen")
        when (val actionType = result.readActionType()) {
            is MigrationDialog.DeepLinkAction.Navigation -> {
                actionType.open(activity)
            }

            is MigrationDialog.DeepLinkAction.RequestMigration -> {
                onFallback?.invoke()
            }

            is MigrationDialog.DeepLinkAction.SmartRating -> {
                logSmartRatingClick(result.readPromoTag())
                activity.requestAppReview()
            }

            // if promo type is not handled explicitly, just ignore it
            null -> Unit
        }
    }

    /**
     * Handles the non-positive results of the promo dialog; only a SmartRating action leads
     * anywhere, and every other action is dropped.
     */
    private fun showSendMailConfirm(result: Bundle) {
        @Suppress("IfThenToWhen")
        when (result.readActionType()) {
            is MigrationDialog.DeepLinkAction.Navigation -> {
                // ignore
            }

            is MigrationDialog.DeepLinkAction.RequestMigration -> {
                // ignore
            }

            is MigrationDialog.DeepLinkAction.SmartRating -> {
                // The logged action is the value read through readActionValue; if it is null or
                // empty, no event is sent.
                logSmartRatingClick(result.readActionValue())

                // This request key is the one observeResults listens on, so the user's answer
                // comes back to onSendMailConfirmed or onSendMailCancelled.
                val dialog = ChoiceDialog.Builder("bus_common_action_send_mail_confirm")
                    .setTitleText(activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_title))
                    .setDescriptionText(activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_subtitle))
                    .setPositiveText(activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_button_positive))
                    .setNegativeText(activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_button_negative))
                    .build()
                dialog.showFragmentSafely(activity.supportFragmentManager, "fragment_send_mail_confirm")
            }

            // if promo type is not handled explicitly, just ignore it
            null -> Unit
        }
    }

    /**
     * Logs the positive button label as the click action, then starts the feedback email.
     */
    private fun onSendMailConfirmed(it: Bundle) {
        val action = activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_button_positive)
        logSmartRatingClick(action)
        showFeedbackSnackbar(activity)
    }

    /**
     * Logs the negative button label as the click action; no further step follows a cancel.
     */
    private fun onSendMailCancelled(it: Bundle) {
        val action = activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_button_negative)
        logSmartRatingClick(action)
    }

    /**
     * Sends the "smart_rating_click" event only for a non-empty action, so a result that carries
     * no text produces no event.
     */
    private fun logSmartRatingClick(action: String?) {
        if (!action.isNullOrEmpty()) {
            yi13nSend("smart_rating_click") {
                buildSmartRatingEvent(action, this)
            }
        }
    }

    /**
     * Shows nothing when no manager has a pop-up for the page. The dialog is shown on the passed
     * activity, which need not be the one whose results observeResults handles.
     */
    fun showAppPrompt(
        activity: AppCompatActivity,
        page: ScreenRoute,
        vararg promotions: PopUpManager,
    ) {
        val appPrompt = selectPromotion(page, *promotions)
        if (appPrompt != null) {
            activity.showDialogFragment(
                MigrationDialog.Builder("bus_common_action_app_promo")
                    .applyPopup(appPrompt)
                    .setCancelable(false)
                    .build(),
                "app_prompt",
            )
        }
    }

    private fun Bundle.readActionType(): MigrationDialog.DeepLinkAction? {
        return MigrationDialog.getDeepLinkExtra(this)
    }

    private fun Bundle.readActionValue(): String? {
        return MigrationDialog.getNegativeText(this)
    }

    private fun Bundle.readPromoTag(): String? {
        return MigrationDialog.getPositiveText(this)
    }

    companion object {

        /**
         * Picks the first manager, in argument order, whose getPopUpToShow returns a pop-up for
         * the page. It marks the page shown on that manager and on every later manager that also
         * had one, so those pop-ups are consumed too. For managers [A: none, B: pop-up, C:
         * pop-up], index is 1, B's pop-up is returned, and both B and C are marked. A smart-rating
         * pop-up also sends a screen view. Returns null when no manager has a pop-up.
         */
        fun selectPromotion(page: ScreenRoute, vararg promotions: PopUpManager): PopUp? {
            val index = promotions.indexOfFirst { it.getPopUpToShow(page) != null }
            if (index == -1) return null

            val popupManager = promotions[index]
            // getPopUpToShow is queried a second time here, so the returned pop-up is whatever the
            // manager yields on this call.
            val appPrompt = popupManager.getPopUpToShow(page)
            if (appPrompt != null) {
                popupManager.markPageShown(page)
                promotions.forEachIndexed { i, manager ->
                    if (i > index && manager.getPopUpToShow(page) != null) {
                        manager.markPageShown(page)
                    }
                }
                if (appPrompt.promotionName == "smartRating") {
                    sendScreenView(Screen.SmartRating)
                }
            }
            return appPrompt
        }

        /**
         * Starts a feedback email whose subject is the send-feedback title string.
         */
        private fun showFeedbackSnackbar(
            activity: AppCompatActivity,
        ) {
            val email = activity.getString(ResourceIds2.contactUsEmailAddressValue)
            activity.sendFeedbackEmail(
                subject = activity.getString(ResourceIds2.dashboard_promo_dialog_send_feedback_title),
            )
        }

        /**
         * Tags the event with the smart-rating space id and stores the action under
         * EventParam.ACTION in its extras.
         */
        private fun buildSmartRatingEvent(action: String, event: ViewEvent) {
            event.setSpaceId(SpaceId.SmartRating)
            event.extras {
                putActionExtra(action, params = this)
            }
        }

        private fun putActionExtra(action: String, params: QueryParams) {
            params.putFromPathKey(EventParam.ACTION, action)
        }

        /**
         * Sends the screen view with the same smart-rating space id as the click events.
         */
        private fun sendScreenView(screen: Screen) {
            yi13nSendScreenView(screen) {
                setSpaceId(SpaceId.SmartRating)
            }
        }
    }
}
