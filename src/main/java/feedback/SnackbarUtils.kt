package feedback

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import podcast.R

/**
 * Short messages at the bottom of a podcast page.
 */
object SnackbarUtils {
    fun showError(context: Context, view: View) {
        Snackbar.make(view, context.getString(R.string.apiErrorMessage), Snackbar.LENGTH_SHORT).show()
    }

    fun showGenericError(context: Context, view: View) = showError(context, view)
}
