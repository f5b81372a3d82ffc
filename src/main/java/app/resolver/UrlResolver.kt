package app.resolver

import android.content.Intent
import android.net.Uri
import app.config.RemoteConfig
import app.resources2.ResourceIds2
import context.ApplicationContextRegistry

/** Sorts a URL that a page of the in-app browser asks for by who opens it. */
object UrlResolver {
    sealed class Resolved

    /** `<appScheme>://account`: the account screen of the signed-in user. */
    object AccountPage : Resolved()

    /** A link for an app (intent:, market:, tel:, this app's scheme...); fallbackUrl is the page shown when no app takes it. */
    data class AppLink(val target: Intent, val fallbackUrl: String) : Resolved()

    /** A sign-in page of the remote config's login list. */
    data class LoginPage(val url: String) : Resolved()

    data class WebPage(val url: String, val openInApp: Boolean) : Resolved()

    /** Nothing to open: a blank or unreadable URL. */
    object Unresolved : Resolved()

    fun resolve(url: String): Resolved {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return Unresolved
        val appScheme = ApplicationContextRegistry.getApplicationContext().getString(ResourceIds2.appScheme)
        return when {
            scheme == appScheme && uri.host == "account" -> AccountPage
            scheme == "http" || scheme == "https" ->
                if (RemoteConfig.isLoginPage(url)) LoginPage(url) else WebPage(url, openInApp = true)
            scheme == "intent" -> try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                AppLink(intent, intent.getStringExtra("browser_fallback_url") ?: "")
            } catch (e: Exception) {
                Unresolved
            }
            else -> AppLink(Intent(Intent.ACTION_VIEW, uri), "")
        }
    }
}
