/*
 * Builds an error dialog from an ErrorCode, with a title, a description body optionally followed
 * by the formatted error code, and a confirm label that differs for auth failures. Confirming an
 * auth failure starts sign-in from the current account manager before the caller's dismiss
 * callback runs, and every click ends in that dismiss callback.
 */
package app.preference.dialog

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.resources.R
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody

@Composable
fun PreferenceErrorDialog(errorCode: ErrorCode, onDismissRequest: () -> Unit) {
    val context: Context = LocalContext.current
    // This stays null when the code should be hidden, and the body then ends with a bare trailing
    // newline.
    val errorRequestCodeMsg: String? = when {
        errorCode.shouldDisplayErrorCode -> context.getString(R.string.error_dialog_error_code, errorCode.code)
        else -> null
    }

    val title: String = context.getString(errorCode.errorTitleRes)
    val body: String =
        context.getString(errorCode.errorDescriptionRes) + "\n" + (errorRequestCodeMsg ?: "")
    val positiveBtnTxt: String = when {
        errorCode.isAuthFail -> context.getString(R.string.error_dialog_auth_fail_positive)
        else ->  context.getString(R.string.error_dialog_positive)
    }
    val negativeBtnTxt: String = ""

    // On confirm, an auth failure starts the sign-in flow before the dialog is dismissed.
    val clickHandler = { ok: Boolean? ->
        if (ok == true && errorCode.isAuthFail) {
            AccountManager2.getInstance(context).signInFromCurrent()
        }
        onDismissRequest.invoke()
    }

    LorsaLiaWithBody(title, positiveBtnTxt, negativeBtnTxt, body = body, onClick = clickHandler)
}
