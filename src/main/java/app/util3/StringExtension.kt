package app.util3

import android.text.Spanned
import androidx.core.text.HtmlCompat
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun String.htmlToSpanned(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun parseDateToCalendar(dateString: String?): Calendar? {
    // Null or empty input returns null without parsing.
    if (dateString == null || dateString.isEmpty()) {
        return null
    }
    var dateFormatted: Date? = null
    try {
        // Normalises to the pattern below, e.g. 2020-01-02T03:04:05Z becomes ...+00:00, then
        // +0000, then 2020-01-02T03:04:05.000+0000.
        var cleansedDate: String = dateString
            .replace(oldValue = "Z", newValue = "+00:00", ignoreCase = false)
        cleansedDate = cleansedDate.replace(
            regex = Regex(
                "(.+)(\\+|-)(\\d+):(\\d+)"
            ), replacement = "$1$2$3$4"
        )
        // Only "+" offsets get ".000" inserted; a "-" offset without milliseconds fails to parse
        // and returns null.
        cleansedDate = cleansedDate.replace(
            regex = Regex(
                "(:\\d\\d)\\+(\\d\\d\\d\\d)"
            ), replacement = "$1.000+$2"
        )

        // ISO8601 format
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        dateFormatted = sdf.parse(cleansedDate)
    } catch (e: ParseException) {
        // Parse errors are logged and lead to a null result.
        e.printStackTrace()
    }
    if (dateFormatted == null) {
        return null
    }

    val result = Calendar.getInstance()
    result.time = dateFormatted
    return result
}

/**
 * Parse int or return a default value
 * @param numberString String
 * @param defaultValue Int
 * @return The number in the string or default
 */
fun parseIntOrDefault(numberString: String?, defaultValue: Int): Int {
    var result = defaultValue
    numberString?.let {
        result = try {
            // Non-numeric or out-of-range text gives defaultValue, as does null.
            numberString.toInt()
        } catch (e: Exception) {
            defaultValue
        }
    }
    return result
}

/**
 * Helper function to decode a string value, falling back to the input on error
 * @param url URL to parse
 * @return Decoded URL string
 */
fun urlDecode(url: String?): String {
    // Null becomes an empty string; if decoding fails, for example on a bad % escape, the input is
    // returned unchanged.
    var result = url ?: ""
    url?.let {
        result = try {
            URLDecoder.decode(url, "UTF-8")
        } catch (e: Exception) {
            url
        }
    }
    return result
}

/**
 * Helper function to encode a string value, falling back to the input on error
 * @param url URL to parse
 * @return Encoded URL string
 */
fun urlEncode(url: String?): String {
    var result = url ?: ""
    url?.let {
        result = try {
            // Form encoding: spaces become "+", not "%20".
            URLEncoder.encode(url, "UTF-8")
        } catch (e: Exception) {
            url
        }
    }
    return result
}
