/*
 * Reads and writes the sign-in action and login hint in a Bundle under fixed keys. The getters
 * return null when a key was never set.
 */
package app.signin

import android.os.Bundle

object SignInBundle {
    private const val KEY_ACTION = "phoenix.sign.in.action"
    private const val KEY_LOGIN_HINT = "phoenix.sign.in.login.hint"

    fun setAction(bundle: Bundle, action: String) = bundle.putString(KEY_ACTION, action)

    fun getAction(bundle: Bundle): String? = bundle.getString(KEY_ACTION)

    fun setLoginHint(bundle: Bundle, loginHint: String) = bundle.putString(KEY_LOGIN_HINT, loginHint)

    fun getLoginHint(bundle: Bundle): String? = bundle.getString(KEY_LOGIN_HINT)
}
