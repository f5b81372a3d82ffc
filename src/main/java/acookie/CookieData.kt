package acookie

import java.net.HttpCookie
import java.util.concurrent.TimeUnit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The A cookies of one account as "Set-Cookie" strings: A1 always, A3 and A1S when the account has them.
 */
data class CookieData(val a1: String, val a3: String? = null, val a1s: String? = null) {

    fun getPrimaryCookie(): HttpCookie = HttpCookie.parse(a1).first()

    fun getSecondaryCookie(): HttpCookie? = a3?.let { HttpCookie.parse(it).firstOrNull() }

    /** The cookies as "name=value" pairs for a Cookie header. */
    fun a1Cookie(): String = getPrimaryCookie().toString()

    fun a3Cookie(): String? = getSecondaryCookie()?.toString()

    fun idCookie(): String? = a1s?.let { HttpCookie.parse(it).firstOrNull()?.toString() }

    fun cookieHeader(): String = listOfNotNull(a1Cookie(), a3Cookie(), idCookie()).joinToString(";")

    fun toStringSet(): Set<String> {
        val set = HashSet<String>()
        set.add(A1_KEY + a1)
        if (a3 != null) set.add(A3_KEY + a3)
        if (a1s != null) set.add(A1S_KEY + a1s)
        return set
    }

    companion object {
        private const val A1_KEY = "a1:"
        private const val A3_KEY = "a3:"
        private const val A1S_KEY = "a1s:"

        fun fromStringSet(set: Set<String>): CookieData? {
            val a1 = set.firstOrNull { it.startsWith(A1_KEY) }?.substring(A1_KEY.length) ?: return null
            val a3 = set.firstOrNull { it.startsWith(A3_KEY) }?.substring(A3_KEY.length)
            val a1s = set.firstOrNull { it.startsWith(A1S_KEY) }?.substring(A1S_KEY.length)
            return CookieData(a1, a3, a1s)
        }

        /**
         * Turns a relative attribute (Max-Age) of a raw cookie into an absolute Expires date, so the
         * stored string keeps its expiry when read back later.
         */
        fun parseAttribute(raw: String, name: String): String {
            val parts = raw.split(";")
            val kept = ArrayList<String>()
            var seconds: Long? = null
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) continue
                if (trimmed.startsWith("$name=", ignoreCase = true)) {
                    seconds = trimmed.substring(name.length + 1).trim().toLongOrNull()
                } else if (!trimmed.startsWith("Expires=", ignoreCase = true) || seconds == null) {
                    kept.add(trimmed)
                }
            }
            val s = seconds ?: return raw
            kept.removeAll { it.startsWith("Expires=", ignoreCase = true) }
            val format = SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            kept.add("Expires=" + format.format(Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(s))))
            return kept.joinToString("; ")
        }

        /** Rebuilds a cookie from its parts with the attribute [name] set to [value]. */
        fun findAttribute(parts: List<String>, name: String, value: String): String {
            val out = ArrayList<String>()
            var found = false
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.startsWith("$name=", ignoreCase = true)) {
                    out.add("$name=$value")
                    found = true
                } else {
                    out.add(trimmed)
                }
            }
            if (!found) out.add("$name=$value")
            return out.joinToString("; ")
        }
    }
}
