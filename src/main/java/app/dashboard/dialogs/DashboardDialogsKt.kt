/*
 * Maps the current dashboard Prompt to exactly one dialog, or to none when it is null. Each branch
 * routes the dialog's result to the matching callbacks and then calls requestDismissDialog, so the
 * caller must clear or replace the prompt. Appearance hooks run inside LaunchedEffect keyed on the
 * prompt, so they fire once per distinct prompt, not on every recomposition.
 */
package app.dashboard.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.account.AccountValidateDialog
import app.bus.dashboard.Prompt
import app.mail.MailAction
import app.preference.dialog.PromotionDialog

@Composable
fun DashboardDialogs(
    prompt: Prompt?,
    onRegionBlockPositiveClicked: () -> Unit,
    onRegionBlockNegativeClicked: (String) -> Unit,
    onNotificationAppear: () -> Unit,
    onNotificationPositiveClicked: () -> Unit,
    onPromotionClicked: (MailAction?) -> Unit,
    requestDismissDialog: () -> Unit,
) {
    when (prompt) {
        is Prompt.Action -> {
            // Keyed on prompt, so onAppear runs when this prompt first shows and again only if a
            // different prompt replaces it.
            LaunchedEffect(prompt) { prompt.onAppear?.invoke() }
            // These are declared without values because the exhaustive when below assigns every
            // one in each Action subtype, which satisfies Kotlin's definite-assignment check.
            var id: Int? = null
            var title: String
            var body: String
            var url: String
            var confirmAction: String
            var dismissAction: String
            prompt.run {
                when (this) {
                    is Prompt.Action.OfNotification -> {
                        title = this.title
                        body = this.description
                        url = this.deeplink
                        id = this.bannerRes
                        confirmAction = this.actionText
                        dismissAction = this.cancelText
                    }

                    is Prompt.Action.OfPopUp -> {
                        id = this.popUp.bannerRes
                        title = this.popUp.title
                        body = this.popUp.description
                        url = this.popUp.action
                        confirmAction = this.popUp.actionText
                        dismissAction = this.popUp.cancelText
                    }
                }
            }
            PromotionDialog(
                bannerRes = id,
                title = title,
                description = body,
                actionText = confirmAction,
                cancelText = dismissAction,
                deeplink = url,
            ) {
                // A non-null MailAction counts as the positive outcome and null as the negative
                // one. Either way the action is forwarded and the dialog is dismissed.
                if (it != null) {
                    prompt.onPositive?.invoke()
                } else {
                    prompt.onNegative?.invoke()
                }
                onPromotionClicked(it)
                requestDismissDialog()
            }
        }

        is Prompt.BlockUser -> {
            // The info URL is passed as the dialog's name, so a negative label appears only when
            // it is non-empty. Declining with a null or empty URL only dismisses.
            val action = prompt.blockInfo.infoUrl
            BlockUserDialog(
                name = action,
                onDismissRequest = {
                    if (it) {
                        onRegionBlockPositiveClicked.invoke()
                    } else if (!action.isNullOrEmpty()) {
                        onRegionBlockNegativeClicked(action)
                    }
                    requestDismissDialog()
                }
            )
        }

        is Prompt.ForceUpgrade -> ForceUpgradeDialog(
            info = prompt.info,
            onDismissRequest = {
                if (it) {
                    prompt.onPositive?.invoke()
                } else {
                    prompt.onNegative?.invoke()
                }
                requestDismissDialog()
            }
        )

        is Prompt.Notification -> {
            // Uses the same once-per-prompt timing as the Action branch, but reports through
            // onNotificationAppear.
            LaunchedEffect(prompt) { onNotificationAppear() }
            val title = prompt.title
            val body = prompt.body
            NotificationDialog(
                title = title,
                body = body,
                onDismissRequest = {
                    // The notification dialog only has its negative button
                    if (!it) {
                        onNotificationPositiveClicked()
                    }
                    requestDismissDialog()
                }
            )
        }

        // A relogin request here only dismisses the dialog.
        Prompt.Idle -> AccountValidateDialog(
            onReloginRequest =
                { requestDismissDialog() }
        )

        // With no prompt, nothing is composed.
        null -> {}
    }
}
