/*
 * Checks for fine location and, when it is missing, asks for fine and coarse location in one
 * request tagged with the caller's request code.
 */
package helper

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionHelper {
    /**
     * Asks again for precise (fine) location; [onDismiss] runs when the permission is already held.
     */
    fun showPreciseLocationDialog(activity: Activity, requestCode: Int, onDismiss: (() -> Unit)?) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            onDismiss?.invoke()
            return
        }
        // The answer arrives in the activity's permission result callback with requestCode, and
        // onDismiss is not called on this path.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            requestCode
        )
    }
}
