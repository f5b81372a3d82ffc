/*
 * Helpers on Activity that start outside flows from inside the app: sharing text or a screenshot,
 * the in-app review, feedback email and permission requests, plus small action bar and window
 * tweaks. Most build an Intent and hand it to a system chooser. The review helper chains two
 * asynchronous Play review tasks, and only starts the second once the first has succeeded. The
 * feedback email gathers app, database, device and account details into one message body, then
 * tries a mail-only intent before falling back to a general share sheet. The build type and
 * SettingsHelper decide which path some helpers take.
 */
package app.util3

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import app.resources2.ResourceIds2
import app.settings.AppEnvironment
import app.settings.EmbraceReporter
import app.settings.BuildType as NotificationSettings
import app.settings.SettingsHelper
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.location.PermissionActivity

fun AppCompatActivity.shareText(title: String, content: String) {
    // The build type alone picks the path: a screenshot of the current window plus the text, or
    // text with a title.
    val intent = if (AppEnvironment.instance.buildType.isScreenshotShareEnabled()) {
        createScreenshotShareIntent(this, content)
    } else {
        createTextShareIntent(title, content)
    }
    startActivity(intent)
}

/**
 * The root view is drawn into a bitmap of its own current size, so the window must already be laid
 * out; a zero width or height makes Bitmap.createBitmap throw.
 */
private fun createScreenshotShareIntent(activity: Activity, content: String): Intent {
    val view = activity.window.decorView.rootView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).run {
        view.draw(this)
    }
    // The bitmap is saved to the shared image store, and the returned content URI string is what
    // the receiving app gets as EXTRA_STREAM.
    val bitmapPath = MediaStore.Images.Media.insertImage(
        activity.contentResolver,
        bitmap,
        "tree_screen_shot",
        null
    )
    val screenshotUri = Uri.parse(bitmapPath)
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, content)
        putExtra(Intent.EXTRA_STREAM, screenshotUri)
        type = "image/jpeg"
    }
    return Intent.createChooser(intent, null)
}

private fun createTextShareIntent(title: String, content: String): Intent {
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, content)
        putExtra(Intent.EXTRA_TITLE, title)
        type = "text/plain"
    }
    return Intent.createChooser(intent, null)
}

fun Activity.requestAppReview() {
    // Every build type other than Release shows a toast first, and the review request still goes
    // ahead.
    if (AppEnvironment.instance.buildType != NotificationSettings.Release) {
        showAppToastMessage("request in App review")
    }
    val reviewManager = ReviewManagerFactory.create(this)
    val request = reviewManager.requestReviewFlow()
    // requestReviewFlow runs asynchronously, and its finished task is handed on whether it
    // succeeded or not; launchReviewFlow2 does the checks.
    request.addOnCompleteListener { task: Task<ReviewInfo> -> launchReviewFlow2(this, reviewManager, task) }
}

private fun launchReviewFlow2(activity: Activity, manager: ReviewManager, request: Task<ReviewInfo>) {
    // The flow starts only if the request succeeded, the activity is not finishing and ReviewInfo
    // is present; in any other case nothing happens.
    if ((request.isSuccessful) && !activity.isFinishing() && (request.result != null)) {
        val flow = manager.launchReviewFlow(activity, request.result)
        flow.addOnCompleteListener(::onReviewFlowFinished)
    }
}

private fun onReviewFlowFinished(flow: Task<Void?>) {
    // Nothing to do once the review flow has finished.
}

fun AppCompatActivity.setActionBarTitleRes(titleId: Int) {
    this.supportActionBar?.setTitle(titleId)
}

fun AppCompatActivity.setActionBarTitle(title: String) {
    this.supportActionBar?.setTitle(title)
}

/**
 * The flag is only added when the lock-screen setting is on and is never cleared here, so it stays
 * for the life of this window.
 */
fun Activity.keepScreenOn() {
    if (SettingsHelper(this).isLockScreen) {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun Activity.sendFeedbackEmail(subject: String) {
    val pi = getPackageInfoOrNull(this)
    val appVersionName = pi?.versionName ?: ""
    // If the package info cannot be read, the code falls back to 0 and the name to an empty
    // string. From API 28 the long version code is used.
    val appVersionCode = if (null == pi) {
        0L
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pi.longVersionCode
    } else {
        // using deprecated versionCode for older APIs before P
        pi.versionCode.toLong()
    }

    val dbVersion = getDbVersion(this)
    // With no current account, the GUID line is left empty.
    val accountKey = AccountManager2.getInstance(applicationContext).getCurrentAccount(applicationContext)?.guid ?: ""
    val embraceReportData = EmbraceReporter.run {
        // pair of "EID" and the device id, or "Not-Started"
        Pair("EID", if (isStarted2()) getDeviceId2() else "Not-Started")
    }
    // The blank lines after the intro leave room for the user to type above the device details;
    // trimIndent removes the shared leading indentation.
    val message = """
                ${getString(ResourceIds2.feedback_email_intro)}
                
                


                ${getString(ResourceIds2.feedback_email_device_info)}
                App Version Name: $appVersionName
                App Version Code: $appVersionCode
                DB Version: $dbVersion
                OS Version: ${Build.VERSION.RELEASE}.${Build.VERSION.INCREMENTAL}
                OS API Level: ${Build.VERSION.SDK_INT}
                Device Brand: ${Build.BRAND}
                Device Model: ${Build.MODEL}
                Device Product: ${Build.PRODUCT}
                GUID: $accountKey
                ${embraceReportData.first}: ${embraceReportData.second}
        """.trimIndent()

    sendEmail(getString(ResourceIds2.feedback_email_address), subject, message, ResourceIds2.feedback_email_chooser_title, this)
}

private fun getDbVersion(context: Context): Int =
    SettingsHelper(context).lastUpdateVersion2

/**
 * Any failure to read the package info gives null, which sendFeedbackEmail turns into its fallback
 * values.
 */
private fun getPackageInfoOrNull(context: Context) = try {
    context.packageManager.getPackageInfo(context.packageName, 0)
} catch (_: Exception) {
    null
}

// We try to start the email client, otherwise with try sharesheet as backup
private fun sendEmail(email: String, subject: String, message: String, @StringRes chooserTitle: Int, activity: Activity) {

    // ACTION_SENDTO with a bare mailto: URI is matched only by apps that handle mail.
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, message)
    }

    try {
        activity.startActivity(Intent.createChooser(intent, activity.getString(ResourceIds2.feedback_email_chooser_title)))
    } catch (e: Exception) {
        // Any failure of the first attempt falls back to a share sheet with type message/rfc822,
        // which can also reach non-mail apps.
        try {
            ShareCompat.IntentBuilder.from(activity)
                    .addEmailTo(email)
                    .setType("message/rfc822")
                    .setSubject(subject)
                    .setText(message)
                    .setChooserTitle(chooserTitle)
                    .startChooser()
        } catch (e: ActivityNotFoundException) {
            // The toast is reached only when neither intent finds an app to handle it.
            activity.showAppToastMessage(ResourceIds2.no_email_app_found)
        }
    }
}

fun Activity.requestPermissions(
    onDenied: ((List<String>) -> Unit)? = null,
    onGranted: ((List<String>) -> Unit)? = null
) {
    // The result maps each permission to whether it was granted.
    PermissionActivity.launch(this) { result ->
        val grantedPermissions = result.filter { it.value }.keys.toList()
        val deniedPermissions = result.filter { !it.value }.keys.toList()

        // If at least one permission was granted, only onGranted runs, even if others were denied.
        // onDenied runs only when none was granted, and it then receives every permission in the
        // result.
        if (grantedPermissions.isNotEmpty()) {
            onGranted?.invoke(grantedPermissions.toList())
        } else {
            onDenied?.invoke(deniedPermissions.toList())
        }
    }
}
