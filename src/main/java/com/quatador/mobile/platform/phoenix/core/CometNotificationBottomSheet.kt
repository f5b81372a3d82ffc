/*
 * Shows a bottom sheet for an incoming sign-in notification, where the user can open the QR
 * scanner or reject the request. Arguments set on the fragment supply the alert texts, the reject
 * path and the account guid. onCreateView copies the path and the guid into fields that the reject
 * flow reads later. Rejecting posts to the server on a shared background executor, then returns to
 * the main thread. There it replaces this sheet with a confirmation dialog, and a delayed
 * main-looper runnable dismisses that dialog after 3000 ms.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONObject
import app.util2.MainThreadRunner
import app.util2.SharedExecutor

/**
 * The caller must put argument values under these same keys for onCreateView to find them.
 */
private const val GUID = "guid"

private const val ALERT_MESSAGE = "com.yahoo.android.account.auth.alert.message"

private const val NO_LINK_PATH = "com.yahoo.android.account.auth.no"

private const val SUBTITLE = "com.yahoo.android.account.auth.alert.subtitle"


/**
 * BottomSheet for the QR notification screen with "Scan QR" and "Reject request" buttons.
 * Sets the values passed in the arguments into the views
 * Adds event listeners to the buttons to react to actions performed by the user
 */
internal class CometNotificationBottomSheet : BottomSheetDialogFragment() {
    /**
     * Both fields are filled in onCreateView. If an argument is absent, toString on the null
     * result stores the text "null".
     */
    var yesNoPath: String = ""
    var guid: String = ""
    private var notificationRequester: AuthRequestClient = AuthRequestClient.create()
    /**
     * Called from the show listener so the sheet opens fully expanded. The cast assumes the dialog
     * is the BottomSheetDialog built by the superclass.
     */
    private fun expandBottomSheet(dialogInterface: DialogInterface?) {
        val bottomSheet =
            (dialogInterface as BottomSheetDialog).findViewById<View>(BottomSheetViewIds.bottomSheet)
        val behaviour = BottomSheetBehavior.from(bottomSheet!!)

        behaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        // A stored value of 0 means no theme was set, so the library bottom-sheet theme is used
        // instead. setStyle runs before super.onCreateDialog so that the dialog is built with this
        // theme.
        var style = ProcessState.stateValue
        if (style == 0) {
            style = R.style.AppTheme_YPAccountTheme_BottomSheet
        }
        setStyle(STYLE_NORMAL, style)
        val dialog = super.onCreateDialog(bundle)
        dialog.setOnShowListener { dialogInterface -> expandBottomSheet(dialogInterface) }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutResources.cometNotificationBottomSheet, container, false)
        val closeButton = root.findViewById<ImageView>(ViewIds.closeButton)
        root.findViewById<TextView>(ViewIds.scanQrButton).setOnClickListener {
            Telemetry.getInstance().logEvent("phnx_qr_comet_notification_action_scan_qr", null)
            openQrScanner(activity!!)
        }
        root.findViewById<TextView>(ViewIds.rejectButton).setOnClickListener {
            Telemetry.getInstance().logEvent("phnx_qr_comet_notification_action_reject_request", null)
            rejectRequest(yesNoPath)
        }
        closeButton.setOnClickListener {
            dismiss()
        }

        // A null bundle leaves both text views empty.
        val arguments = arguments
        root.findViewById<TextView>(ViewIds.alertMessage).text = arguments?.getString(ALERT_MESSAGE)
        root.findViewById<TextView>(ViewIds.alertSubtitle).text = arguments?.getString(SUBTITLE)
        yesNoPath = arguments?.getString(NO_LINK_PATH).toString()
        guid = arguments?.getString(GUID).toString()

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only in landscape, equal side margins are set on the sheet's parent, a CoordinatorLayout
        // child, so the sheet does not span the full width.
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (view?.parent as View).apply {
                val layoutParams = layoutParams as CoordinatorLayout.LayoutParams
                layoutParams.setMargins(this@CometNotificationBottomSheet.resources.getDimensionPixelSize(R.dimen.qr_bottom_sheet_side_padding_large), 0, this@CometNotificationBottomSheet.resources.getDimensionPixelSize(R.dimen.qr_bottom_sheet_side_padding_large), 0)
                setLayoutParams(layoutParams)
            }
        }
    }

    /**
     * Moves the request onto SharedExecutor so the network call stays off the main thread.
     */
    fun rejectRequest(yesNoPath: String) {
        SharedExecutor.getInstance().execute { sendRejectRequest(yesNoPath) }
    }

    private fun sendRejectRequest(yesNoPath: String) {
        val appContext = activity?.applicationContext!!
        val guid = guid
        val accountSession = (AuthManager.getInstance(appContext) as AuthManager).findAccountByGuid(guid) as AccountSession
        val serverConfig = ServerConfig(appContext)
        val uriBuilder = ApiUriBuilder(Uri.Builder()
                .scheme("https")
                .authority(serverConfig.host)
                .appendEncodedPath(Uri.parse(yesNoPath).encodedPath))
        val rejectUri = uriBuilder.buildBaseUri(appContext).build().toString()
        // The request body is an empty JSON object.
        val responseObject = JSONObject()
        val responseCallback = object : AuthRequestClient.ResponseCallback {
            // The callbacks switch to the main thread because showSuccessDialog reads resources
            // and changes fragments.
            override fun onSuccess(s: String?) {
                MainThreadRunner.runOnMainThread {
                    showSuccessDialog()
                }
            }

            override fun onError(statusCode: Int, exception: HttpResponseException?) {
                MainThreadRunner.runOnMainThread {
                    // The success dialog is shown on errors as well
                    showSuccessDialog()
                }
            }
        }
        notificationRequester.post(appContext, accountSession.username!!, rejectUri, responseObject, responseCallback)
    }

    /**
     * Opens the QR scanner screen using an intent
     */
    private fun openQrScanner(activity: Activity) {
        // The sheet is dismissed before the scanner starts, so it is not still showing when the
        // user returns.
        dismiss()

        val linkIntent = QRInternalLinkIntentBuilder().buildIntent(activity)
        activity.startActivity(linkIntent)
    }

    /**
     * Shows the reject success dialog.
     * The dialog is dismissed automatically after a fixed delay
     */
    private fun showSuccessDialog() {
        val title = resources.getString(R.string.qr_sign_in_success_dialog_title)
        val subtitle = resources.getString(R.string.qr_sign_in_success_dialog_content)
        val notificationDialog = DialogUtils.buildDialogModel(title, subtitle, R.drawable.ym6_athena_dialog_ok, true, R.drawable.ym6_side_by_side_blocked_devices, true, 6)
        // The timer is posted before the transaction, so the 3000 ms delay counts from now, not
        // from when the dialog appears.
        postDelayed2(DismissDialogRunnable(notificationDialog), 3000)
        // Removing this sheet and adding the dialog happen in one transaction.
        // commitAllowingStateLoss lets it commit even after state was saved, and a null activity
        // skips it entirely.
        activity?.supportFragmentManager
                ?.beginTransaction()
                ?.remove(this)
                ?.add(notificationDialog, "")
                ?.commitAllowingStateLoss()
    }

    /**
     * The runnable is posted to the main looper whichever thread calls this, so the dismissal runs
     * on the UI thread.
     */
    private fun postDelayed2(runnable: Runnable, millis: Long) {
        Handler(Looper.getMainLooper()).postDelayed(runnable, millis)
    }

    /**
     * dismissAllowingStateLoss lets a timer that fires after the activity saved its state close
     * the dialog without an exception.
     */
    class DismissDialogRunnable(private val dialogFragment: NotificationDialogFragment) : Runnable {
        override fun run() {
            dialogFragment.dismissAllowingStateLoss()
        }
    }
}
