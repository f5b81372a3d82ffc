/*
 * A single shared provider hands out an encoder that turns bytes into standard, padded Base64
 * text.
 */
package codec

import java.util.Base64

class CodecProvider private constructor() {

    fun encoder(): Encoder = Encoder

    object Encoder {
        fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    }

    companion object {
        private val INSTANCE = CodecProvider()

        @JvmStatic
        fun instance(): CodecProvider = INSTANCE
    }
}
