/*
 * Drives the relogin prompt after account validation, as a Compose dialog or as a Material dialog,
 * with the same choices in both: confirm re-signs in under the current account name, and anything
 * else switches to no account. handleValidationResult maps each ValidationState to the prompt or
 * to a completion callback, then tells the responder so the state is cleared. validateAccount
 * launches validation on a ViewModel's scope.
 */
package app.account

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel as k0_2
import androidx.lifecycle.viewModelScope
import app.account.ValidateAccountUseCase.ValidationState
import app.resources2.ResourceIds2
import app.util3.CoroutineUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun AccountValidateDialog(
    onReloginRequest: () -> Unit = {},
) {
    val context = LocalContext.current

    val title = context.getString(ResourceIds2.reloginDialogTitle)
    val message = context.getString(ResourceIds2.reloginDialogMessage)
    val confirmBtnLabel = context.getString(ResourceIds2.reloginDialogConfirm)
    val dismissBtnLabel = context.getString(ResourceIds2.reloginDialogCancel)

    LorsaLiaWithBody(
        title,
        confirmBtnLabel,
        dismissBtnLabel,
        false,
        message,
    ) { isConfirm ->
        if (isConfirm == true) {
            // isConfirm is compared to true, so a null result takes the sign-out branch just like
            // false.
            signIn(context)
        } else {
            signOut(context)
        }
        onReloginRequest()
    }
}

fun signOut(context: Context) {
    val account = AccountManager2.getInstance(context)
    // Switching to a null account is how sign-out is requested here.
    account.switchAccount(context, null)
}

fun signIn(context: Context) {
    val account = AccountManager2.getInstance(context)
    account.reSignIn(context, account.getCurrentAccountName(context = context))
}

private fun showLoginDialog(activity: AppCompatActivity) {
    // Not cancelable, so the dialog closes only through one of its two buttons, each of which
    // signs in or out first.
    val dialog = MaterialAlertDialogBuilder(activity)
        .setTitle(ResourceIds2.reloginDialogTitle)
        .setMessage(ResourceIds2.reloginDialogMessage)
        .setPositiveButton(ResourceIds2.reloginDialogConfirm) { dialog, _ ->
            signIn(activity)
            dialog.dismiss()
        }
        .setNegativeButton(ResourceIds2.reloginDialogCancel) { dialog, _ ->
            signOut(activity)
            dialog.dismiss()
        }
        .setCancelable(false)
        .create()
    dialog.show()
}

fun handleValidationResult(
    activity: AppCompatActivity,
    state: ValidationState?,
    responder: ResultResponder,
    onReloginRequest: () -> Unit = {
        showLoginDialog(activity)
    },
    onFlowCompleted: (Boolean) -> Unit
) {
    when (state) {
        // Null is the cleared state set by the responder callbacks, so there is nothing to do.
        null -> {}

        ValidationState.ShowReLoginDialog -> {
            // The prompt is shown before the responder resets the state to null.
            onReloginRequest()
            responder.onReloginRequested()
        }

        ValidationState.Completed -> {
            responder.onCompleted()
            val user = AccountManager2.getInstance(activity).getCurrentAccount(activity)
            onFlowCompleted(user != null)
        }
    }
}

fun ReloginFlow.validateAccount() {
    // Only a flow that is also a ViewModel gets a launch; for any other flow the call does
    // nothing.
    if (this is k0_2) {
        CoroutineUtils.launch(viewModelScope) {
            validator.invoke()
        }
    }
}
