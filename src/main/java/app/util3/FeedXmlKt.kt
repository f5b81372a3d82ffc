/*
 * Fetches XML feeds over HTTP and streams them into a SAX DefaultHandler, which is the receiver of
 * most functions and keeps whatever it parses. fetchFeed chooses request headers by
 * CompressionType, turns some status codes into exceptions, passes the body to parseFeedStream and
 * stores the response Date and Last-Modified headers in a FetchResult. parseFeedStream wraps the
 * input in an inflater or gzip decoder and turns off external entities before parsing. The
 * attribute helpers read trimmed SAX attributes and fall back to a default when a value is absent
 * or unparsable.
 */
@file:JvmName("FeedXmlKt")

package app.util3

import app.estimation.EstimationException
import android.util.Pair
import app.network.HttpClientProvider
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import javax.xml.parsers.SAXParserFactory
import okhttp3.Headers
import okhttp3.Response
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Any exception while closing is printed and swallowed, so a close failure in fetchFeed's finally
 * block cannot replace the exception already in flight.
 */
private fun closeResponse(response: Response) {
    try {
        response.body?.close()
        response.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun getServerDate(response: Response): Long {
    return getHeaderDate(response.headers, "Date")
}

private fun getLastModified(response: Response): Long {
    return getHeaderDate(response.headers, "Last-Modified")
}

fun DefaultHandler.fetchDeflate(url: String): FetchResult {
    return fetchFeed(url, CompressionType.Deflate)
}

fun DefaultHandler.fetchFeed(url: String, type: CompressionType): FetchResult {
    val headerParams: List<Pair<String, String>> = when (type) {
        CompressionType.Deflate -> emptyList()
        // Because Accept-Encoding is set by hand, OkHttp leaves the body compressed, so
        // parseFeedStream has to ungzip it itself.
        CompressionType.GZip -> listOf(Pair("Accept-Encoding", "gzip"))
        CompressionType.Normal -> emptyList()
    }

    val fetchResult = FetchResult()
    var response: Response? = null
    try {
        response = HttpClientProvider.executeRequestWithHeaders(url = url, headers = headerParams)
        // Status codes are checked only after a body stream exists; a missing body fails first
        // with NullPointerException.
        val stream = response.body?.byteStream()
            ?: throw NullPointerException("bodyStream is null")

        // 210 raises EstimationException, 211 and 404 raise FileNotFoundException, and every other
        // code is parsed as a feed.
        when (response.code) {
            210 -> throw EstimationException()
            211, 404 -> throw FileNotFoundException()
        }

        parseFeedStream(stream, type)

        // The dates are stored only after a parse succeeds; on any exception no FetchResult is
        // returned at all.
        fetchResult.date = getServerDate(response)
        fetchResult.lastModified = getLastModified(response)
    } finally {
        // response is still null when executeRequestWithHeaders itself throws.
        if (response != null) {
            closeResponse(response)
        }
    }
    return fetchResult
}

/**
 * A null attributes object, a missing tag or any exception gives defaultValue; otherwise the
 * trimmed value comes back, so " 12 " becomes "12".
 */
fun DefaultHandler.getAttributeOrDefault(attributes: Attributes?, tag: String, defaultValue: String): String {
    var result = defaultValue
    try {
        val value = attributes?.getValue(tag)
        if (value != null) {
            val trimmed = value.trim()
            result = trimmed
        }
    } catch (e: Exception) {

        result = defaultValue
    }
    return result
}

fun DefaultHandler.getBooleanAttributeOrDefault(attributes: Attributes?, tag: String, defaultValue: Boolean): Boolean {
    return try {
        // String.toBoolean does not throw and is true only for "true" in any case, so "yes" yields
        // false, not defaultValue.
        getAttributeOrDefault(attributes, tag, defaultValue.toString()).toBoolean()
    } catch (e: NumberFormatException) {
        defaultValue
    }
}

/**
 * A missing or non-numeric attribute gives 10000.0.
 */
fun DefaultHandler.getDoubleAttribute(attributes: Attributes?, tag: String): Double {
    return getDoubleAttributeOrDefault(attributes, tag, 10000.0)
}

fun DefaultHandler.getDoubleAttributeOrDefault(attributes: Attributes?, tag: String, defaultValue: Double): Double {
    return try {
        // Example: " 3.5 " trims to "3.5" and becomes 3.5, while "abc" throws
        // NumberFormatException and returns defaultValue.
        getAttributeOrDefault(attributes, tag, defaultValue.toString()).toDouble()
    } catch (e: NumberFormatException) {
        defaultValue
    }
}

fun DefaultHandler.getIntAttributeOrDefault(attributes: Attributes?, tag: String, defaultValue: Int): Int {
    return try {
        // Example: "7.0" fails toInt, so defaultValue comes back.
        getAttributeOrDefault(attributes, tag, defaultValue.toString()).toInt()
    } catch (e: NumberFormatException) {
        defaultValue
    }
}

/**
 * Yields epoch milliseconds, or 0 when the header is missing or cannot be parsed as an HTTP date.
 */
private fun getHeaderDate(headers: Headers, headerName: String): Long {
    return headers.getDate(headerName)?.time ?: 0L
}

fun DefaultHandler.parseDeflateStream(input: InputStream) {
    parseFeedStream(input, CompressionType.Deflate)
}

/**
 * The JvmName keeps this from clashing with the extension of the same name, which compiles to the
 * same static signature.
 */
@JvmName("parseDeflateStreamOf")
fun parseDeflateStream(handler: DefaultHandler, input: InputStream) = handler.parseDeflateStream(input)

@JvmName("parseGZipStreamOf")
fun parseGZipStream(handler: DefaultHandler, input: InputStream) = handler.parseGZipStream(input)

fun DefaultHandler.parseFeedStream(input: InputStream, type: CompressionType) {
    try {
        val contentStream = when (type) {
            CompressionType.Deflate -> InflaterInputStream(input)
            CompressionType.GZip -> GZIPInputStream(input)
            CompressionType.Normal -> input
        }
        // use closes the decoder and the input under it; the finally also closes input when the
        // GZIPInputStream constructor throws while reading the header.
        contentStream.use {
            val saxParserFactory = SAXParserFactory.newInstance()
            // With external general and parameter entities off, the parser does not fetch outside
            // resources named in the feed.
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val saxParser = saxParserFactory.newSAXParser()
            // All parsed data goes to this handler's callbacks; nothing is returned.
            saxParser.parse(it, this)
        }
    } finally {
        input.close()
    }
}

@JvmName("fetchGZipOf")
fun fetchGZip(handler: DefaultHandler, url: String): FetchResult = handler.fetchGZip(url)

fun DefaultHandler.fetchGZip(url: String): FetchResult {
    return fetchFeed(url, CompressionType.GZip)
}

fun DefaultHandler.parseGZipStream(input: InputStream) {
    parseFeedStream(input, CompressionType.GZip)
}

fun DefaultHandler.parseStream(input: InputStream) {
    parseFeedStream(input, CompressionType.Normal)
}

/**
 * Copies with a 2048-byte buffer and then closes the target; use closes this source stream even if
 * copying or closing fails.
 */
fun InputStream.copyStream(targetOutputStream: OutputStream) {
    use {
        it.copyTo(targetOutputStream, 2048)
        try {
            targetOutputStream.close()
        } catch (e: Exception) {
            throw e
        }
    }
}
