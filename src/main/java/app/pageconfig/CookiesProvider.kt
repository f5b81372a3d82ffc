/*
 * Supplies HTTP cookies on demand; PctSdk turns a null result into an empty list.
 */
package app.pageconfig

import java.net.HttpCookie

interface CookiesProvider {
    fun getCookies(): List<HttpCookie>?
}
