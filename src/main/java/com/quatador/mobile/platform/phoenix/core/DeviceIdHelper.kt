package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.util.Base64

/**
 * Utility object for generating an encoded device token.
 */
internal object DeviceIdHelper {

    /**
     * Gets the Base64 encoded device token.
     *
     * @param context The context whose application context is used to build the device token
     * @return The Base64 encoded device token
     */
    fun getEncodedDeviceId(context: Context): String {
        val deviceToken = DeviceFingerprintBuilder.buildToken(context.applicationContext)
        // NO_WRAP keeps the encoded token on a single line, with no line breaks or trailing
        // newline.
        val encodedDeviceToken = Base64.encodeToString(deviceToken.toByteArray(), Base64.NO_WRAP)
        return encodedDeviceToken
    }
}
