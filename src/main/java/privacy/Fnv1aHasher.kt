package privacy

/**
 * Hashes a string with 64-bit FNV-1a over its UTF-16 chars, producing 16 lowercase hex digits.
 */
object Fnv1aHasher {

    @JvmStatic
    fun hash(input: String): String {
        var hash: Long = -0x340d631b7bdddcdbL
        for (c in input) {
            hash = hash xor c.toLong()
            hash *= 0x100000001b3L
        }
        return String.format("%016x", hash)
    }
}
