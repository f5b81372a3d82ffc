/*
 * Shows a dialog asking the user to enable notifications and routes its answer.
 * registerPermissionListener splits the results for the request key. A positive result, from the
 * open-settings button, hands the activity to PermissionHelper.recheck, and any other result runs
 * onGranted when one is given. showPermissionRequest must use the registered key for either
 * callback to run.
 */
package app.transit.menu

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.bus.dialog.ChoiceDialog
import app.resources2.R
import app.util3.PermissionHelper
import app.util3.setFragmentResultListenerWithFallback
import app.util3.showFragmentSafely

/**
 * Shared notification-permission dialogs used for reminder actions.
 *
 * Provides helpers to register a listener for the settings and request flows and
 * to show the permission request dialog when necessary.
 */
object NotificationPermission {

    private fun onPermissionSettingsResult(activity: AppCompatActivity, result: Bundle) {
        PermissionHelper.recheck(activity)
    }

    private fun onPermissionRequestResult(onGranted: (() -> Unit)?, result: Bundle) {
        // The bundle is not read; every result routed here invokes onGranted, and a null callback
        // makes this do nothing.
        onGranted?.invoke()
    }

    /**
     * Register listeners for both the permission dialog and the settings callback.
     */
    fun registerPermissionListener(appCompatActivity: AppCompatActivity, onGranted: (() -> Unit)?, permissionRequestKey: String) {
        appCompatActivity.supportFragmentManager.setFragmentResultListenerWithFallback(
            permissionRequestKey,
            appCompatActivity,
            onPositive = { result -> onPermissionSettingsResult(appCompatActivity, result) },
            onOther = { result -> onPermissionRequestResult(onGranted, result) }
        )
    }

    fun showPermissionRequest(activity: AppCompatActivity, permissionRequestKey: String) {
        val title = activity.getString(R.string.bus_common_request_notification_permission_title)
        val description = activity.getString(R.string.bus_common_request_notification_permission_message)
        val positiveText = activity.getString(R.string.bus_common_request_notification_permission_open_settings)
        val negativeText = activity.getString(R.string.bus_common_request_notification_permission_cancel)

        // Unlike the alarm dialogs, this one is built with setCancelable(false) and has no extras.
        ChoiceDialog.Builder(permissionRequestKey)
            .setTitleText(title)
            .setDescriptionText(description)
            .setCancelable(false)
            .setPositiveText(positiveText)
            .setNegativeText(negativeText)
            .build()
            .let { dialog ->
            dialog.showFragmentSafely(activity.supportFragmentManager, "notification_permission_request")
        }
    }
}
