/*
 * Shows an error dialog for an ErrorCode. newInstance stores the title and description resource
 * ids, an auth-failure flag and an optional numeric code in the arguments Bundle through the
 * delegated extension properties. The overrides read these values back when the dialog renders and
 * when its positive button is pressed.
 */
package app.bus.dialog

import android.os.Bundle
import app.bus.contract.BundleBooleanDelegate
import app.bus.contract.BundleIntDelegate
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode

/**
 * Error Dialog owning OK button and Title.
 */
class BusErrorDialogFragment : ChoiceDialogFragment() {

    // bundle extension
    private var Bundle.title by BundleIntDelegate("bundle.key.title")
    private var Bundle.description by BundleIntDelegate("bundle.key.description")
    /**
     * -1 means there is no code to show; newInstance writes it when shouldDisplayErrorCode is
     * false, and content then skips the code line.
     */
    private var Bundle.errorCode by BundleIntDelegate("bundle.key.error.code", -1)
    private var Bundle.isAuthFail by BundleBooleanDelegate("bundle.key.is.auth.fail")

    /**
     * The message text is built from the title resource; it is empty when arguments or context are
     * missing.
     */
    override fun getMessageText(): String? =
        arguments?.let { bundle ->
            context?.getString(
                bundle.title
            )
        }.orEmpty()

    /**
     * Auth failures get their own button label; otherwise, or when that lookup yields null, the
     * generic positive label is used.
     */
    override fun getPositiveText(): String? = arguments
        ?.takeIf { it.isAuthFail }
        ?.let { context?.getString(ResourceIds2.error_dialog_auth_fail_positive) }
        ?: context?.getString(
            ResourceIds2.error_dialog_positive
        )

    /**
     * The body is the description, a newline, then the error code formatted into
     * error_dialog_error_code; when the code is -1 the second line is empty.
     */
    override val content: Content
        get() = Content.Message(
            arguments?.let { bundle ->
                context?.getString(bundle.description)
            }.orEmpty()
                    + "\n" + arguments?.errorCode
                ?.takeIf { it != -1 }
                ?.let { context?.getString(ResourceIds2.error_dialog_error_code, it) }.orEmpty()
        )

    override fun confirmPositive() {
        arguments
            ?.takeIf { it.isAuthFail }
            ?.run {
                // Sign-in runs only for auth failures and only while an activity is attached, and
                // it starts before the base confirm handling.
                activity?.let {
                    AccountManager2.getInstance(it).signIn(it)
                }
            }
        super.confirmPositive()
    }

    companion object {
        fun newInstance(errorCode: ErrorCode): BusErrorDialogFragment =
            BusErrorDialogFragment()
                .apply {
                    arguments = Bundle().apply {
                        title = errorCode.errorTitleRes
                        description = errorCode.errorDescriptionRes
                        isAuthFail = errorCode.isAuthFail
                        this.errorCode = if (errorCode.shouldDisplayErrorCode) errorCode.code else -1
                    }
                }
    }
}
