package privacy

import android.content.Context

/**
 * One privacy link request: the account it is for, where its result goes, and the app and device
 * it comes from.
 */
class PrivacyClient private constructor(builder: Builder) {
    val context: Context = builder.context
    val privacyAccount: PrivacyAccount? = builder.privacyAccount
    val callback: PrivacyCallback? = builder.callback
    val loginHint: String? = builder.loginHint
    val brand: String? = builder.brand
    val packageName: String = context.packageName

    /** Sent as the device verifier: the hashed Android id of this device. */
    val clientId: String =
        PrivacyUtils.encodeInput(DeviceIdentifiers.getAndroidIdSafely(context).orEmpty())

    class Builder internal constructor(context: Context) {
        internal val context: Context = context.applicationContext
        internal var privacyAccount: PrivacyAccount? = null
        internal var callback: PrivacyCallback? = null
        internal var loginHint: String? = null
        internal var brand: String? = null

        fun setPrivacyAccount(account: PrivacyAccount?) = apply { privacyAccount = account }

        fun setCallback(callback: PrivacyCallback?) = apply { this.callback = callback }

        fun setLoginHint(loginHint: String?) = apply { this.loginHint = loginHint }

        fun setBrand(brand: String?) = apply { this.brand = brand }

        fun build(): PrivacyClient = PrivacyClient(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
