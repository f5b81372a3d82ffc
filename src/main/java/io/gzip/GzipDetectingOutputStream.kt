/*
 * Buffers the first two written bytes before choosing a delegate, which is created lazily on the
 * third write, a flush or a close and receives the buffered bytes before anything else.
 */
package io.gzip

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.util.zip.GZIPOutputStream

/**
 * OutputStream that detects GZIP content from first 2 bytes (magic number)
 * 1f 8b = 31, 139
 *
 * Content that does not start with the magic number is GZIP-compressed,
 * GZIP content and empty content are passed through unchanged.
 */
class GzipDetectingOutputStream(
    private val outputStream: OutputStream
) : OutputStream() {

    private val headerBytes = mutableListOf<Byte>()
    private var initialized = false
    private lateinit var impl: OutputStream

    override fun write(b: Int) {
        // The first two bytes only fill the buffer, so a one-byte stream reaches the target only
        // at flush or close.
        if (headerBytes.size < 2) {
            headerBytes.add(b.toByte())
            return
        }

        initDelegate()

        impl.write(b)
    }

    override fun flush() {
        // A flush before any byte is written passes through without fixing the delegate, so later
        // bytes still decide the format.
        if (!initialized && headerBytes.isEmpty()) {
            outputStream.flush()
            return
        }
        initDelegate()
        impl.flush()
    }

    override fun close() {
        // Closing with fewer than two bytes still builds a delegate: a single byte is compressed,
        // and no bytes pass through.
        initDelegate()
        impl.close()
    }

    private fun initDelegate() {
        if (!initialized) {
            impl = createDelegate()

            headerBytes.forEach {
                impl.write(it.toInt())
            }

            initialized = true
        }
    }

    private fun createDelegate(): OutputStream {
        // An existing BufferedOutputStream is reused instead of being wrapped a second time.
        return if (headerBytes.isEmpty() || isGzipHeader(headerBytes)) {
            (outputStream as? BufferedOutputStream) ?: BufferedOutputStream(outputStream, DEFAULT_BUFFER_SIZE)
        } else {
            GZIPOutputStream((outputStream as? BufferedOutputStream) ?: BufferedOutputStream(outputStream, DEFAULT_BUFFER_SIZE))
        }
    }

    private fun isGzipHeader(headerBytes: MutableList<Byte>): Boolean {
        if (headerBytes.size < 2) {
            return false
        }

        return headerBytes[0].toInt() == 0x1f && headerBytes[1] == 0x8b.toByte()
    }
}
