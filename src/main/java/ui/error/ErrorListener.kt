/*
 * Single-method interface that reports a Throwable together with its CookieStoreProvider source.
 */
package ui.error

import com.quatador.mobile.client.android.abu.bus.core.account.CookieStoreProvider

fun interface ErrorListener {
    fun onError(source: CookieStoreProvider, error: Throwable)
}
