package utils

import android.content.Context
import android.view.View
import app.common.ConnectivityUtil
import app.follow.FollowState
import com.google.android.material.snackbar.Snackbar
import podcast.R

/**
 * Tells the user how a follow request or the followed list load went.
 */
object FollowNotifier {

    fun isNetworkAvailable(): Boolean = ConnectivityUtil.isConnectedNow

    fun showLoadError(context: Context, view: View?) {
        view ?: return
        val text = if (isNetworkAvailable()) R.string.apiErrorMessage else R.string.noInternetMessage
        Snackbar.make(view, context.getString(text), Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Only a settled state gets a message; UNKNOWN, or no view to show it on, shows nothing.
     */
    fun showFollowResult(context: Context, view: View?, state: FollowState, isAllTab: Boolean, animate: Boolean) {
        view ?: return
        val text = when (state) {
            FollowState.TRUE -> R.string.followed
            FollowState.FALSE -> R.string.unfollowed
            FollowState.UNKNOWN -> return
        }
        Snackbar.make(view, context.getString(text), Snackbar.LENGTH_SHORT).show()
    }
}
