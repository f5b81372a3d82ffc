/*
 * Keeps an in-memory list of bus trackers, mirrored by a busId map for lookups, and persists it to
 * an XML file in the app's files directory. Construction loads the file. Adding or removing a
 * tracker updates both collections and rewrites the whole file, while replaceTrackers changes the
 * collections without writing. Loading uses a SAX handler that builds one tracker per b element,
 * and saving writes one b element per tracker under a versioned root.
 */
package bus.tracker

import android.content.Context
import android.util.Xml
import app.milavia.BusTracker
import app.util3.urlDecode
import app.util3.urlEncode
import java.io.File
import java.io.FileWriter
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import org.xmlpull.v1.XmlSerializer

class TrackerStore(private val context: Context) {
    private val fileName = "tracker.xml"
    private val trackersById = mutableMapOf<String, BusTracker>()
    /**
     * Keeps insertion order, which is also the order written to the file; trackersById must always
     * hold the same busIds as this list.
     */
    private val trackers = mutableListOf<BusTracker>()
    val version = 2

    private fun trackerFile(): File = File(context.filesDir, fileName)

    fun addTracker(tracker: BusTracker) {
        // A busId that is already stored is ignored, and nothing is written.
        if (!trackersById.containsKey(tracker.busId)) {
            trackers.add(tracker)
            trackersById[tracker.busId] = tracker
            saveTrackers()
        }
    }

    fun getTrackers(): List<BusTracker> = trackers.toList()
    
    /**
     * Runs after the property initializers above, so both collections exist before loading fills
     * them.
     */
    init {
        loadTrackers()
    }

    fun loadTrackers() {
        try {
            val file = trackerFile()
            parseFile(file)
        } catch (e: Exception) {
            // A missing or unreadable file leaves the list unchanged
        }
    }

    fun parseFile(xml: File): Boolean {
        val parser = SAXParserFactory.newInstance().newSAXParser()
        val handler = TrackerXmlHandler()
        parser.parse(xml, handler)

        // Cleared only after parse returns, so an exception thrown during parsing leaves both
        // collections untouched.
        trackers.clear()
        trackers.addAll(handler.getTrackers())
        
        trackersById.clear()
        for (tracker in trackers) {
            trackersById[tracker.busId] = tracker
        }
        
        // True when at least one tracker was read; a root with no b elements yields false.
        return trackers.size > 0
    }

    class TrackerXmlHandler : DefaultHandler() {
        private val trackers = mutableListOf<BusTracker>()
        
        fun getTrackers(): List<BusTracker> = trackers.toList()

        override fun startElement(
            uri: String?,
            localName: String?,
            name: String?,
            attributes: Attributes,
        ) {
            if (name == "b") {
                val rawAlias = urlDecode(attributes.getValue("alias"))
                val busId = urlDecode(attributes.getValue("busId"))
                // An empty alias becomes No name, but busId is kept as decoded even if it is
                // empty.
                val alias = if (rawAlias.isEmpty()) "No name" else rawAlias
                trackers.add(BusTracker(alias, busId))
            }
        }
    }

    fun removeTracker(busId: String) {
        if (trackersById.containsKey(busId)) {
            val location = trackers.indexOfFirst { it.busId == busId }
            if (location != -1) {
                trackers.removeAt(location)
            }
            trackersById.remove(busId)
            saveTrackers()
        }
    }

    fun saveTrackers() {
        try {
            val file = trackerFile()
            val serializer = Xml.newSerializer()
            val writer = FileWriter(file)
            // The inner finally closes the writer even when serialization throws; the outer catch
            // then drops the error.
            try {
                serializer.setOutput(writer)
                serializer.startDocument("utf-8", false)
                serializer.startTag("", "root")
                serializer.attribute("", "version", version.toString())
                writeTrackers(serializer)
                serializer.endTag("", "root")
                serializer.endDocument()
            } finally {
                writer.close()
            }
        } catch (e: Exception) {
            // Write failures are ignored
        }
    }

    fun writeTrackers(serializer: XmlSerializer) {
        for (tracker in trackers) {
            serializer.startTag("", "b")
            serializer.attribute("", "alias", urlEncode(tracker.alias))
            serializer.attribute("", "busId", urlEncode(tracker.busId))
            serializer.endTag("", "b")
        }
    }

    fun replaceTrackers(newTrackers: List<BusTracker>) {
        trackersById.clear()
        trackers.clear()
        trackers.addAll(newTrackers)
        for (tracker in trackers) {
            trackersById[tracker.busId] = tracker
        }
    }

}
