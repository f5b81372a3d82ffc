/*
 * Keeps an in-memory map of cookies by name, fed by a CookieProvider, and builds Cookie request
 * headers from the current account plus that map. Creating the object registers a one-time fetch
 * callback and an observer, and both go through storeCookie; initialize and reset repeat the
 * fetch. Before a header is built, stale account cookies are refreshed synchronously, with
 * failures passed to an optional callback. Login copies the account's cookies into the WebView
 * CookieManager, and logout expires every WebView cookie held for one fixed domain.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import android.content.Context
import android.webkit.CookieManager
import context.ApplicationContextRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.logging.AppLogger
import app.util3.buildCookieHeader
import kotlinx.coroutines.launch as launchTask
import acookie.CookieData
import acookie.CookieProvider
import acookie.CookieReadyCallback
import java.net.HttpCookie
import java.util.concurrent.ConcurrentHashMap
import app.coroutines.AppDispatchers

object CookieStoreProvider {
    private val provider = CookieProvider.getOrCreate(ApplicationContextRegistry.getApplicationContext())

    init {
        registerListener()
        provider.addObserver { aCookieData ->
            storeCookie(aCookieData)
        }
    }

    private class ACookieListener : CookieReadyCallback {
        override fun onACookieReady(aCookieData: CookieData) {
            storeCookie(aCookieData)
        }
    }

    fun initialize() {
        registerListener()
    }

    private fun registerListener() {
        provider.fetchCurrentCookie(ACookieListener())
    }

    // Cookie store
    private val cookieCache = ConcurrentHashMap<String, HttpCookie>()

    private fun storeCookie(aCookieData: CookieData) {
        val cookie = aCookieData.getPrimaryCookie()
        val a3Cookie = aCookieData.getSecondaryCookie()
        val cookieStore = cookieCache

        // Entries are keyed by cookie name, so a later cookie with the same name replaces the
        // earlier one.
        cookieStore[cookie.getName()] = cookie
        if (a3Cookie != null) {
            cookieStore[a3Cookie.getName()] = a3Cookie
        } else {
            // Without a secondary cookie, the entry under the literal "A3" key is dropped so that
            // later headers no longer carry it.
            cookieStore.remove("A3")
        }
    }

    fun checkRefreshCookies(callback: ErrorCallback?) {
        val context = ApplicationContextRegistry.getApplicationContext()
        if (AccountManager2.getInstance(context).isCookieStale) {
            try {
                // runBlocking holds the calling thread until refreshCookies completes; any
                // exception goes to the callback, and the header is still built from whatever is
                // cached.
                runBlocking {
                    AccountManager2.getInstance(ApplicationContextRegistry.getApplicationContext()).refreshCookies()
                }
            } catch (e: Exception) {
                callback?.handle(e)
            }
        }
    }

    fun getCookieHeader(callback: ErrorCallback? = null): String {
        checkRefreshCookies(callback)

        val context = ApplicationContextRegistry.getApplicationContext()
        val account = AccountManager2.getInstance(context).getCurrentAccount(context)
        val accountCookie = account?.buildCookieHeader()
        // Joins cached entries as name=value with ";" and adds a trailing ";" only when the map is
        // non-empty, so entries a=1 and b=2 give "a=1;b=2;".
        val secondCookies = getCookieMap().entries.map { "${it.key}=${it.value.value}" }.joinToString(
            ";"
        ).takeIf { it.isNotEmpty() }?.let { "$it;" } ?: ""

        // The account part comes first with no separator added; with no account and an empty map
        // the result is an empty string.
        return (accountCookie ?: "") + secondCookies
    }

    // Cookie store getters
    private fun getCookieMap() = cookieCache.toMap()

    /**
     * Returns null instead of throwing when the WebView CookieManager cannot be obtained, so
     * callers skip the WebView work.
     */
    private fun getCookieManager() = try {
        CookieManager.getInstance().apply { setAcceptCookie(true) }
    } catch (e: Exception) {
        AppLogger.errorWithCause("CookieStoreProvider", "setWebViewCookies failed", e)
        null
    }

    private fun httpsUrl(domain: String) = "https://$domain"
    /**
     * Builds a cookie string with an empty value and an expiry in the past, which makes the
     * WebView drop that cookie.
     */
    private fun expiredCookie(name: String) = "$name=; Expires=Thu, 01-Jan-1970 00:00:01 GMT; Path=/; Domain=yahoo.com"

    private fun flushAsync(manager: CookieManager) {
        // flush persists WebView cookies on a background dispatcher, and callers do not wait for
        // it.
        GlobalScope.launchTask {
            withContext(AppDispatchers.background()) {
                manager.flush()
            }
        }
    }

    private fun expireYahooCookies() {
        val cookieManager = getCookieManager() ?: return
        val yahooCookies = cookieManager.getCookie(httpsUrl("yahoo.com")) ?: return

        // getCookie returns pairs such as "a=1; b=2", so each piece is one name=value pair, and
        // the key may keep a leading space.
        val splits = yahooCookies.split(";")
        splits ?: return

        splits.forEach { kv ->
            val key = kv.split("=").firstOrNull()
            if (key != null) {
                cookieManager.setCookie(httpsUrl("yahoo.com"), expiredCookie(key))
            }
        }
        flushAsync(cookieManager)
    }

    /**
     * Expires the WebView cookies and fetches the provider cookie again; the in-memory map is not
     * cleared here.
     */
    fun reset() {
        expireYahooCookies()
        registerListener()
    }

    fun syncAccountCookies(context: Context) {
        val cookieManager = getCookieManager() ?: return

        AccountManager2.getInstance(context).getCurrentAccount(context)?.let { account ->
            account.cookies?.forEach {
                // Each account cookie is set with its own domain as the URL argument.
                cookieManager.setCookie(it.domain, it.toString())
            }
        }
        flushAsync(cookieManager)
    }

    fun onLogin() {
        syncAccountCookies(ApplicationContextRegistry.getApplicationContext())
    }

    fun onLogout() {
        reset()
    }

    interface ErrorCallback {
        fun handle(e: Exception)
    }
}
