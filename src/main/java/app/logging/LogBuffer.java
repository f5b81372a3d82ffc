/*
 * Keeps recent log lines in a fixed-size byte ring buffer. append2 formats a line with thread,
 * process, level and tag. It stores the line as an 8-byte big-endian timestamp, then the UTF-8
 * text, then a 0 terminator. Under the instance lock it evicts old records until the new one fits.
 */
package app.logging;

import app.util2.RingBuffer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressWarnings("CallToThreadDumpStack")
public class LogBuffer {
    // Ring buffer containing the log lines
    private RingBuffer buffer;
    private LineFormatter formatter = new LinePrefixFormatter();
    private static final SimpleDateFormat DATE_FORMAT;
    private Delegate delegate = new NullDelegate();

    static {
        DATE_FORMAT = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US);
    }

    public LogBuffer() {
        buffer = new RingBuffer(262144);
    }

    /**
     * Sizes under 1024 fall back to 262144 and sizes of 1048576 or more are clamped to it; 500
     * gives 262144 and 2000000 gives 1048576.
     */
    public LogBuffer(int size) {
        if (size < 1024) {
            size = 262144;
        } else if (size >= 1048576) {
            size = 1048576;
        }
        buffer = new RingBuffer(size);
    }

    /**
     * Big-endian: the lowest byte of x lands in b[7] and the highest in b[0].
     */
    static byte[] longToBytes(long x) {
        byte[] b = new byte[8];
        for (int i = 7; i > 0; i--) {
            b[i] = (byte) x;
            x >>>= 8;
        }
        b[0] = (byte) x;
        return b;
    }

    /**
     * Returns at most limit bytes without splitting a UTF-8 sequence. For "abc€" with limit 4, the
     * bytes are 61 62 63 E2 82 AC; index 4 is a continuation byte, so i backs up to 3 and only
     * "abc" is kept.
     */
    static byte[] truncateUtf8(String s, int limit) {
        String shortened = s;
        if (s.length() > limit) {
            shortened = s.substring(0, limit);
        }
        byte[] bytes = shortened.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= limit) {
            return bytes;
        }
        int i = limit;
        while (i > 0 && (bytes[i] & 0xc0) == 128) {
            i--;
        }
        byte[] b = new byte[i];
        System.arraycopy(bytes, 0, b, 0, i);
        return b;
    }

    public void append2(long time, char levelChar, String tag, String msg) {
        String line = formatter.format(levelChar, tag, msg);
        byte[] timeBytes = longToBytes(time);
        // Reserves room for the timestamp and terminator, so a record never exceeds capacity and
        // the eviction loop can finish.
        byte[] lineBytes = truncateUtf8(line, buffer.capacity() - timeBytes.length - 1);
        int recordSize = timeBytes.length + lineBytes.length + 1;
        synchronized (this) {
            // Throw away oldest records here if line size > available space
            while (buffer.remaining() < recordSize) {
                buffer.skip(timeBytes.length).contains((byte) 0);
            }
            buffer.putAll(timeBytes).putAll(lineBytes).put((byte) 0);
        }
    }

    interface Delegate {

    }

    interface LineFormatter {
        String format(char levelChar, String tag, String msg);
    }

    class LinePrefixFormatter implements LineFormatter {

        /**
         * Prefixes the line with the thread ID, thread name and process ID.
         *
         * @param levelChar message log level
         * @param tag       message tag
         * @param msg       the message
         * @return formatted log line
         */
        @Override
        public String format(char levelChar, String tag, String msg) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("[ ").
                    append(Thread.currentThread().getId()).append("/").
                    append(Thread.currentThread().getName()).append(" -- ").
                    append(android.os.Process.myPid()).append(" ] ").
                    append(levelChar).append("/").
                    append(tag).append(": ").
                    append(msg);
            return sb.toString();
        }
    }

    class NullDelegate implements Delegate {
    }
}
