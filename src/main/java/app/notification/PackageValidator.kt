package app.notification

import android.content.Context
import android.os.Process
import org.xmlpull.v1.XmlPullParser

/**
 * Tells whether a client that connects to the media service may browse it: this app, the
 * system, and the packages named by the callers XML resource.
 */
class PackageValidator(private val context: Context, allowedCallersXml: Int) {

    private val allowedPackages: Set<String> = readPackages(allowedCallersXml)

    private fun readPackages(xmlResId: Int): Set<String> {
        val packages = mutableSetOf<String>()
        val parser = context.resources.getXml(xmlResId)
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "caller") {
                parser.getAttributeValue(null, "package")?.let { packages.add(it) }
            }
            event = parser.next()
        }
        parser.close()
        return packages
    }

    fun isKnownCaller(callingPackage: String, callingUid: Int): Boolean {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true
        }
        return callingPackage == context.packageName || callingPackage in allowedPackages
    }
}
