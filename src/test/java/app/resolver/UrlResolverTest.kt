/*
 * Passes one link of each kind to UrlResolver.resolve and checks the result: an account page
 * object, a web page, app links from an intent URI and a tel URI, and Unresolved for text without
 * a scheme.
 */
package app.resolver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UrlResolverTest {

    @Test
    fun browserLinksGoToTheAccountScreenAnotherAppOrTheWebView() {
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))

        // AccountPage and Unresolved are single objects, so assertSame is used for them.
        assertSame(UrlResolver.AccountPage, UrlResolver.resolve("bustracker://account"))
        assertEquals(UrlResolver.WebPage("https://example.invalid/news", true), UrlResolver.resolve("https://example.invalid/news"))

        // The percent-encoded browser_fallback_url extra of the intent URI is decoded into
        // fallbackUrl, and the target intent keeps the market scheme in its data.
        val market = UrlResolver.resolve("intent://details?id=x#Intent;scheme=market;S.browser_fallback_url=https%3A%2F%2Fexample.invalid%2Fapp;end")
        assertTrue(market is UrlResolver.AppLink)
        assertEquals("https://example.invalid/app", (market as UrlResolver.AppLink).fallbackUrl)
        assertEquals("market", market.target.data?.scheme)

        val phone = UrlResolver.resolve("tel:1999") as UrlResolver.AppLink
        // A tel link has no fallback, so its fallbackUrl is an empty string.
        assertEquals("", phone.fallbackUrl)
        assertSame(UrlResolver.Unresolved, UrlResolver.resolve("no scheme here"))
    }
}
