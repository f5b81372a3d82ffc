/*
 * Returns the account AccountManager2 reports as current for this context, or null.
 */
package app.util3

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.platform.phoenix.core.Account2

fun getCurrentAccount(context: Context): Account2? = AccountManager2.getInstance(context).getCurrentAccount(context)
