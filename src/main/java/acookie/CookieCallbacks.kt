/*
 * Callback contracts for handing cookie data to a listener: one record, a possibly null record, a
 * set of records, a change observer, and an event listener whose single event is PROMOTE_V0_TO_V1.
 */
package acookie

interface CookieReadyCallback {
    fun onACookieReady(cookieData: CookieData)
}

interface NullableCookieCallback {
    fun onACookieReady(cookieData: CookieData?)
}

interface CookieSetCallback {
    fun onCookiesReady(cookies: Set<CookieData>)
}

fun interface CookieObserver {
    fun onCookieChanged(cookieData: CookieData)
}

interface CookieEventListener {
    fun onCookieEvent(event: CookieEvent, cookieData: CookieData?)
}

enum class CookieEvent {
    PROMOTE_V0_TO_V1
}
