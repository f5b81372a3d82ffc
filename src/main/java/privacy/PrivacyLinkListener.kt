/*
 * Callback for a link lookup: either a resolved Uri, which may be null, or an error.
 */
package privacy

import android.net.Uri

interface PrivacyLinkListener {
    fun onLinkResolved(link: Uri?)

    fun onError(exception: java.lang.Exception)
}
