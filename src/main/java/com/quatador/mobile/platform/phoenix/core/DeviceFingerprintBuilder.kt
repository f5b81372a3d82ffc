/*
 * Builds a 21-byte device token and returns it as a hex string. The token holds one version byte,
 * eight bytes from a hash of the device ID, three bytes from a hash of the build fingerprint, four
 * timestamp bytes, and then five checksum bytes hashed over the first sixteen. buildToken calls
 * the get methods in that order. Each helper trims or pads its result with copyOf to the exact
 * slot length, because the buffer has no spare room.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.os.Build
import java.nio.ByteBuffer

object DeviceFingerprintBuilder {
    // Constants for byte layout
    private const val SDK_BYTE_PLATFORM_CODE = 0x80  // (| 0x80)
    private const val SDK_VERSION_MASK = 0x3F     // (& 0x3f)

    private const val FINGERPRINT_CHECKSUM_LENGTH = 3

    private const val TIMESTAMP_LENGTH = 4

    private const val FINGERPRINT_SUFFIX = "EMCA"
    private const val FINGERPRINT_PREFIX = "ACME"
    private const val SDK_VERSION = "8.40.0"

    fun buildToken(context: Context): String {
        // The size is 21 = 1 + 8 + 3 + 4 + 5 bytes. If any helper returned more than its slot, put
        // would throw BufferOverflowException.
        val buff = ByteBuffer.allocate(21)

        // 1. Add SDK version byte
        buff.put(getSdkVersionByte())

        // 2. Add device ID bytes
        val idChecksumBytes = getDeviceIdBytes(context)
        buff.put(idChecksumBytes)

        // 3. Add fingerprint bytes
        val fingerprintChecksumBytes = getFingerprintBytes()
        buff.put(fingerprintChecksumBytes)

        // 4. Add timestamp bytes
        val timestampBytes = getTimestampBytes()
        buff.put(timestampBytes)

        // 5. Add checksum bytes
        val tokenOffset = timestampBytes.size + idChecksumBytes.size + fingerprintChecksumBytes.size + 1
        val encodedBytes = buff.array().copyOf(tokenOffset)
        buff.put(getChecksumBytes(encodedBytes))

        // The backing array is hexed whole, so all 21 bytes are encoded, including the checksum
        // just written.
        return PhoenixUtils.HexUtils.toHex(buff.array())
    }

    fun getSdkVersionByte(): Byte {
        val sdkVersionSource = parseSdkVersion(SDK_VERSION)
        // Example: "8.40.0" parses to major version 8, and 8 or 0x80 gives 0x88.
        val versionByte = sdkVersionSource.toInt() or SDK_BYTE_PLATFORM_CODE
        return versionByte.toByte()
    }

    fun getTimestampBytes(): ByteArray {
        val timestamp: Long = System.currentTimeMillis()
        val timestampBytes = PhoenixUtils.HexUtils.longToBytes(timestamp)
        // Keeps only the last four bytes of the array that longToBytes returns for the current
        // time.
        return timestampBytes
            .copyOfRange(
                timestampBytes.size - TIMESTAMP_LENGTH,
                timestampBytes.size)
    }

    fun getChecksumBytes(first16BytesArray: ByteArray): ByteArray {
        val hexFirst16Bytes = PhoenixUtils.HexUtils.toHex(first16BytesArray)
        // copyOf(5) keeps the first five bytes of the decoded hash and pads with zero bytes if the
        // hash is shorter.
        return PhoenixUtils.HexUtils
            .fromHex(PhoenixUtils.HashUtils.fnvHash(hexFirst16Bytes)).copyOf(4 + 1)
    }

    fun getDeviceIdBytes(context: Context): ByteArray {
        val deviceId = PhoenixUtils.DeviceInfo.getDeviceId(context)
        val idSource = "$FINGERPRINT_PREFIX$deviceId$FINGERPRINT_SUFFIX"
        val idChecksumSource = PhoenixUtils.HashUtils.fnvHash(idSource)
        // The prefix and suffix wrap the device ID before hashing, and the first eight hash bytes
        // are kept.
        return PhoenixUtils.HexUtils.fromHex(idChecksumSource).copyOf(8)
    }

    fun getFingerprintBytes(): ByteArray {
        val fingerprint = Build.FINGERPRINT
        val fingerprintSource = "$FINGERPRINT_PREFIX${fingerprint}$FINGERPRINT_SUFFIX"
        val fingerprintChecksumSource = PhoenixUtils.HashUtils.fnvHash(fingerprintSource)
        return PhoenixUtils.HexUtils.fromHex(fingerprintChecksumSource)
            .copyOf(FINGERPRINT_CHECKSUM_LENGTH)
    }

    /**
     * Returns the major version reduced to its low six bits, e.g. 70 and 63 = 6. A major part that
     * is not numeric returns 0.
     */
    fun parseSdkVersion(sdkVersion: String): Byte {
        val versionArray = sdkVersion.split(".")

        if (versionArray.isEmpty()) {
            return 0
        }

        val majorVersion = try {
            versionArray[0].toInt()
        } catch (e: NumberFormatException) {
            return 0
        }

        return (majorVersion and SDK_VERSION_MASK).toByte()
    }
}
