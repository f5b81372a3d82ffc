package acookie

import android.content.Context
import android.provider.Settings
import java.security.SecureRandom
import java.util.UUID

/**
 * A new random cookie identity; with a context and [withBid] the device's browser id is added.
 */
class CookieIdentity() {
    var value: String = "d=" + UUID.randomUUID().toString().replace("-", "") +
        java.lang.Long.toHexString(SecureRandom().nextLong())
        private set

    constructor(context: Context, withBid: Boolean) : this() {
        if (withBid) {
            val bid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!bid.isNullOrEmpty()) value = "$value&b=" + UUID.nameUUIDFromBytes(bid.toByteArray()).toString().replace("-", "")
        }
    }
}
