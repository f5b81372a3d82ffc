/*
 * Keyboard and follow-message helpers for views.
 */
package util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.follow.FollowState
import utils.FollowNotifier

object ViewUtils {
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard attached to the view's window, using no flags.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Always passes false for isAllTab; FollowNotifier shows nothing for UNKNOWN or a null view.
     */
    fun updateFollowState(context: Context, view: View?, state: FollowState, animationNeeded: Boolean) =
        FollowNotifier.showFollowResult(context, view, state, false, animationNeeded)
}
