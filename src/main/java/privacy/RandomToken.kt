package privacy

import java.security.SecureRandom

/**
 * Request ids: 16 random bytes as 32 lowercase hex digits.
 */
object RandomToken {
    private val random = SecureRandom()

    @JvmStatic
    fun generate(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
