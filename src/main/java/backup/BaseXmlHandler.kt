package backup

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

abstract class BaseXmlHandler : DefaultHandler() {
    /**
     * Never returns null: a missing attribute, or a lookup that throws, gives an empty string.
     */
    protected fun getAttributeOrEmpty(attributes: Attributes, tag: String): String {
        var value: String? = null
        try {
            value = attributes.getValue(tag)
        } catch (e: Exception) {
            // A failed lookup is treated as a missing attribute
        }
        return value ?: ""
    }
}
