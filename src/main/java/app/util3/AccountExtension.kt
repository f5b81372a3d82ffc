package app.util3

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2

/**
 * The method is to get currently active Phoenix Account
 * @return Active account
 */
fun Context.getPhoenixAccount(): c2_2 {
    // Returns whatever account the manager reports as current for this context.
    val accountManager = AccountManager2.getInstance(this)
    return accountManager.getCurrentAccount(this)!!
}
