/*
 * Shows promotional pop-up dialogs in Compose and turns the pressed button into a follow-up step.
 * The main PromotionDialog parses its deeplink into a DeepLinkAction and puts it in the
 * PromoResult of both buttons. Its dismiss callback then acts on that action: it opens a
 * navigation target, requests an app review, or picks a MailAction and passes it to the caller's
 * onDismissRequest. The PopUp overload forwards that model's fields, and SendRatingFeedbackDialog
 * offers a feedback email. Both rating paths log the pressed button's label through
 * sendSmartRatingClick.
 */
package app.preference.dialog

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.analytics2.EventParam
import app.analytics2.SpaceId
import app.mail.MailAction
import app.preference.dialog.MigrationDialog.DeepLinkAction
import app.resources2.R
import app.util3.requestAppReview
import app.util3.sendFeedbackEmail
import app.util3.yi13nSend
import bus.theme.LocalBusColors
import com.quatador.mobile.client.android.transit.bus.ui.view.BusButton
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLia
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody
import com.quatador.mobile.client.android.transit.bus.ui.view.ButtonSpec
import com.quatador.mobile.client.android.transit.bus.ui.view.ButtonType
import promo.popup.PopUp

/**
 * The caller gets a MailAction only in two cases: a positive RequestMigration gives Migration, and
 * a declined SmartRating gives SendMail. Every other outcome reports null, including a null result
 * or null action.
 */
@Composable
fun PromotionDialog(
    bannerRes: Int?,
    title: String,
    description: String,
    actionText: String,
    cancelText: String,
    deeplink: String,
    cancelable: Boolean = false,
    onDismissRequest: (mail: MailAction?) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Both buttons share this parsed action, so the dismiss callback can tell them apart only by
    // the positive flag in PromoResult.
    val migrationNavData = MigrationDialog.parseDeepLink(deeplink, LocalContext.current)
    // The blank strings and null leave the dialog's own header empty, because the content lambda
    // below draws the banner, title, description and both buttons itself.
    LorsaLia<PromoResult>(
        "",
        "",
        "",
        null,
        cancelable = cancelable,
        // Runs the action behind the pressed button, then reports the mail action to send (if any).
        onDismissRequest = remember(activity, actionText, cancelText, onDismissRequest) {
            { result: PromoResult? ->
                val mail = when (val action = result?.action) {
                    is DeepLinkAction.Navigation -> {
                        // A Navigation action opens only on the positive button and only when the
                        // context is an Activity. It reports null to the caller either way.
                        if (result.positive) {
                            if (activity != null) {
                                action.open(activity)
                            }
                        }
                        null
                    }

                    is DeepLinkAction.RequestMigration -> if (result.positive) MailAction.Migration else null
                    is DeepLinkAction.SmartRating -> {
                        if (result.positive) {
                            // The click is logged with the button label before the review request,
                            // so it is logged even when no Activity is available.
                            sendSmartRatingClick(actionText)
                            if (activity != null) activity.requestAppReview()
                            null
                        } else {
                            sendSmartRatingClick(cancelText)
                            // Example: pressing the cancel button of a SmartRating promo logs
                            // cancelText and returns SendMail instead of requesting a review.
                            MailAction.SendMail
                        }
                    }

                    null -> null
                }
                onDismissRequest(mail)
            }
        },
    ) { requestDismiss, titleElevationEnabler, buttonEnabler, updateState ->
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.background(colorResource(R.color.dialog_migration_banner_bg_color)).fillMaxWidth()) {
                // When bannerRes is null, the default migration banner drawable is shown.
                val iconPainterResource = painterResource(bannerRes ?: R.drawable.dialog_migration_banner)
                Image(
                    painter = iconPainterResource,
                    contentDescription = null,
                    modifier = Modifier.wrapContentSize()
                        .align(Alignment.Center)
                        .padding(vertical = 14.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Text(
                modifier = Modifier.padding(
                    top = 24.dp,
                ),
                text = title,
                color = Color(0xFF26282A),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            val scrollState = rememberScrollState()
            // weight(1f, false) lets a long description shrink and scroll inside a height-limited
            // column, which keeps both buttons on screen. With fill off, a short description takes
            // only the height it needs.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, false)
                    .verticalScroll(scrollState)
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp),
                text = description,
                color = LocalBusColors.current.textPrimary,
                textAlign = TextAlign.Center,
            )

            BusButton(
                modifier = Modifier.padding(top = 24.dp),
                text = actionText,
                onClick = { requestDismiss(PromoResult(migrationNavData, true)) }
            )
            BusButton(
                modifier = Modifier.padding(bottom = 12.dp),
                text = cancelText,
                buttonSpec = ButtonSpec(buttonType = ButtonType.Tertiary),
                onClick = { requestDismiss(PromoResult(migrationNavData, false)) })
        }
    }
}

/**
 * Forwards every PopUp field unchanged. The popup's action string becomes the deeplink that is
 * parsed above.
 */
@Composable
fun PromotionDialog(popup: PopUp, cancelable: Boolean = false, onDismissRequest: (mail: MailAction?) -> Unit) {
    PromotionDialog(
        bannerRes = popup.bannerRes,
        title = popup.title,
        description = popup.description,
        actionText = popup.actionText,
        cancelText = popup.cancelText,
        deeplink = popup.action,
        cancelable = cancelable,
        onDismissRequest = onDismissRequest
    )
}

@Composable
fun SendRatingFeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val positiveButton = context.getString(R.string.dashboard_promo_dialog_send_feedback_button_positive)
    val negativeButton = context.getString(R.string.dashboard_promo_dialog_send_feedback_button_negative)
    val title = context.getString(R.string.dashboard_promo_dialog_send_feedback_title)
    val message = context.getString(R.string.dashboard_promo_dialog_send_feedback_subtitle)
    // The remember keys rebuild the callback when the context, labels or onDismiss change, so it
    // never logs stale labels.
    LorsaLiaWithBody(
        title,
        positiveButton,
        negativeButton,
        true,
        message,
        remember(context, positiveButton, negativeButton, onDismiss) {
            { result: Boolean? ->
                when (result) {
                    // Only an explicit true sends the email. Both false and null fall to the else
                    // branch and log the negative label.
                    true -> {
                        val activity = context as? Activity
                        if (activity != null) {
                            // The email subject reuses the dialog's title string.
                            val subject = context.getString(R.string.dashboard_promo_dialog_send_feedback_title)
                            activity.sendFeedbackEmail(subject)
                        }
                        sendSmartRatingClick(positiveButton)
                    }

                    else -> {
                        sendSmartRatingClick(negativeButton)
                    }
                }
                // onDismiss runs after either branch, once per dismissal.
                onDismiss()
            }
        }
    )
}

private fun sendSmartRatingClick(action: String?) {
    // A null or empty label sends no event at all.
    if (action.isNullOrEmpty()) return
    // Each event carries the SmartRating space id and the button label as its ACTION parameter.
    yi13nSend("smart_rating_click") {
        setSpaceId(SpaceId.SmartRating)
        extras {
            putFromPathKey(EventParam.ACTION, action)
        }
    }
}
