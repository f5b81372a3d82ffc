package app.util3

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.bus.dialog.BusErrorDialogFragment
import app.resources2.ResourceIds2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException

fun Activity.showConfirmDialog() {
    MaterialAlertDialogBuilder(this).apply {
        setTitle(ResourceIds2.confirmDialogTitle)
        setMessage(ResourceIds2.confirmDialogMessage)
        setNegativeButton(ResourceIds2.dialogNegativeButton) { di, _ -> 
            di.dismiss()
        }
        // Back press or an outside tap also dismisses the dialog.
        setCancelable(true)
    }.create().show()
}

/**
 * Extension to show a DialogFragment in a safe way
 */
fun AppCompatActivity.showDialogFragment(dialogFragment: DialogFragment, tag: String?) {
    // A finishing activity gets no dialog; other show failures are caught below.
    if (!isFinishing) {
        val fragmentManager = supportFragmentManager
        dialogFragment.showFragmentSafely(fragmentManager, tag)
    }
}

/**
 * Helper to show a DialogFragment, printing any exception thrown while showing it
 */
fun DialogFragment.showFragmentSafely(fragmentManager: FragmentManager, tag: String?) {
    try {
        // show commits a fragment transaction; after state is saved it throws
        // IllegalStateException, which is only printed here.
        show(fragmentManager, tag)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Shows an error dialog for the failure of the given result, if any
 */
fun AppCompatActivity.showErrorDialog(result: Result<*>) {
    // A successful result yields null, so no dialog appears.
    showPreferenceErrorDialog(result.exceptionOrNull())
}

/**
 * Shows an error dialog from a fragment context
 */
fun Fragment.showErrorDialogFromFragment(result: Result<*>) {
    // Nothing happens if the fragment is detached or its host is not an AppCompatActivity.
    val activity = activity as? AppCompatActivity
    activity?.showErrorDialog(result)
}

fun Activity.showAlertDialog() {
    MaterialAlertDialogBuilder(this).apply {
        setTitle(ResourceIds2.alertDialogTitle)
        setMessage(ResourceIds2.alertDialogMessage)
        setNegativeButton(ResourceIds2.dialogNegativeButton) { di, _ ->
            di.dismiss()
        }
        setCancelable(true)
    }.create().show()
}

/**
 * Shows a preference error dialog with fallback to generic error; nothing is shown if cause is null
 */
fun AppCompatActivity.showPreferenceErrorDialog(cause: Throwable?) {
    // A PreferenceException keeps its own error code, any other failure maps to Unspecified, and
    // null shows nothing.
    val dialog = when (cause) {
        is PreferenceException -> BusErrorDialogFragment.newInstance(cause.error)
        null -> null
        else -> BusErrorDialogFragment.newInstance(ErrorCode.Unspecified)
    }
    // Every error dialog shown this way shares this fixed tag.
    dialog?.show(supportFragmentManager, "fragment_preference_error_dialog")
}

/**
 * Shows a preference error dialog from a fragment context
 */
fun Fragment.showPreferenceErrorDialogFromFragment(cause: Throwable?) {
    (activity as? AppCompatActivity)?.showPreferenceErrorDialog(cause)
}
