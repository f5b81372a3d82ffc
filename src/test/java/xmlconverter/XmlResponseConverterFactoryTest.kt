/*
 * Feeds the XML converter factory through Retrofit's converter calls: gzipped XML asked for as
 * List<Region2> must parse into regions, and String must get null.
 */
package xmlconverter

import app.model.Region2
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Retrofit

class XmlResponseConverterFactoryTest {
    /**
     * Only handed to responseBodyConverter; no request is sent.
     */
    private val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/").build()
    private val factory = XmlResponseConverterFactory.createFactory()

    private fun gzip(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream before the bytes are read, which writes its trailer; reading
        // them earlier would give a truncated stream.
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
        return out.toByteArray()
    }

    @Test
    fun regionListIsParsedFromGzippedXml() {
        val type = object : TypeToken<List<Region2>>() {}.type
        val converter = factory.responseBodyConverter(type, emptyArray(), retrofit)!!
        // One des element should give one region, Airport; its dep becomes zones[0], and the
        // option's span of 3 becomes entries[0].index.
        val xml = """<routes><des name="Airport" lon="121.23" lat="25.08">""" +
            """<dep name="Taipei Main" lon="121.51" lat="25.04"><option span="3"/></dep></des></routes>"""

        @Suppress("UNCHECKED_CAST")
        val regions = converter.convert(gzip(xml).toResponseBody()) as List<Region2>

        assertEquals(1, regions.size)
        assertEquals("Airport", regions[0].name)
        assertEquals("Taipei Main", regions[0].zones!![0].name)
        assertEquals(3, regions[0].zones!![0].entries!![0].index)
    }

    @Test
    fun typeNoMatcherHandlesIsLeftToTheNextFactory() {
        assertNull(factory.responseBodyConverter(String::class.java, emptyArray(), retrofit))
    }
}
