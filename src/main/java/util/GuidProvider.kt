package util

import android.content.Context
import android.widget.Toast

object GuidProvider {
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Tells the user, as a screen closes, that its changes were kept.
     */
    fun handleFinish(context: Context, messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }
}
