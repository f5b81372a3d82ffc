/*
 * Plain JVM tests of request helpers: isMutating tells writing methods apart, withCrumb sets the
 * crumb query value, and addCookie sets or keeps the Cookie header.
 */
package interceptor

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestRulesTest {
    /**
     * The URL already holds crumb=old, so the tests can check that it is replaced and that x=1
     * survives.
     */
    private val url = "http://127.0.0.1/api/favorites?crumb=old&x=1"

    @Test
    fun onlyWritingMethodsCarryACrumb() {
        val post = Request.Builder().url(url).post("".toRequestBody()).build()
        val get = Request.Builder().url(url).build()

        assertTrue(post.isMutating)
        assertFalse(get.isMutating)
        val withCrumb = post.withCrumb("abc")
        // Only "abc" remains as a crumb value, so the old value was replaced, not added to.
        assertEquals(listOf("abc"), withCrumb.queryParameterValues("crumb"))
        assertEquals("1", withCrumb.queryParameter("x"))
    }

    @Test
    fun cookieReplacesEarlierCookieAndNullKeepsIt() {
        val builder = Request.Builder().url(url).addHeader("Cookie", "a=1")

        // A null cookie keeps the existing "a=1". A new cookie replaces it and leaves one header,
        // not two.
        assertEquals(listOf("a=1"), builder.addCookie(null).build().headers("Cookie"))
        assertEquals(listOf("b=2"), builder.addCookie("b=2").build().headers("Cookie"))
    }
}
