package app.util2;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Fixed-capacity FIFO of bytes. count bytes start at head and wrap past the end of buffer; head
 * stays in [0, capacity).
 */
public class RingBuffer {
    /** The array backing this ring buffer. */
    private final byte[] buffer;

    /**
     * The position of the head of this ring buffer, that is, the index in {@code buffer} of the byte
     * that will be consumed next.
     */
    private int head;

    /** The number of bytes in this ring buffer. */
    private int count;

    /** Initializes this ring buffer to hold up to {@code capacity} bytes. */
    public RingBuffer(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }

        buffer = new byte[capacity];
        count = 0;
        head = 0;
    }

    /**
     * Shares the backing array with r but copies head and count. Later puts into one can overwrite
     * bytes the other still counts.
     */
    public RingBuffer(RingBuffer r) {
        buffer = r.buffer;
        head = r.head;
        count = r.count;
    }

    public int capacity() {
        return buffer.length;
    }

    /**
     * Adds {@code count} to the number of bytes in this ring buffer, returning the index in
     * {@code buffer} where they should be written.
     */
    private int reserveWrite(int count) {
        // One subtraction is enough because head < capacity and count <= capacity. E.g. with
        // capacity 8, head 6 and count 3, the write goes at index 1.
        int i = head + this.count;
        if (i >= buffer.length) {
            i -= buffer.length;
        }
        this.count += count;
        return i;
    }

    /**
     * Removes the next {@code count} bytes from this ring buffer, returning the index in
     * {@code buffer} where they should be read from.
     */
    private int consumeHead(int count) {
        int i = head;
        head += count;
        if (head >= buffer.length) {
            head -= buffer.length;
        }
        this.count -= count;
        return i;
    }

    public RingBuffer skip(int n) {
        if (n < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (count < n)
            throw new BufferUnderflowException();

        consumeHead(n);

        return this;
    }

    public boolean contains(byte b) {
        int length = count;
        while (length > 0) {
            int i = consumeHead(1);
            if (buffer[i] == b)
                return true;
            --length;
        }
        return false;
    }

    public RingBuffer put(byte b) {
        if (remaining() < 1)
            throw new BufferOverflowException();
        int i = reserveWrite(1);
        buffer[i] = b;
        return this;
    }

    public RingBuffer putAll(byte[] src) {
        return putRange(src, 0, src.length);
    }

    public RingBuffer putRange(byte[] src, int offset, int length) {
        if (offset < 0 || length < 0) {
            throw new IndexOutOfBoundsException();
        }
        // Checked before reserveWrite so count never exceeds capacity, which the single wrap in
        // reserveWrite relies on.
        if (remaining() < length) {
            throw new BufferOverflowException();
        }
        int i = reserveWrite(length);

        // Space left before the end of the array. E.g. with capacity 8, i=6 and length 5, 2 bytes
        // go to 6..7 and the other 3 to 0..2.
        int firstCopyLength = buffer.length - i;
        if (firstCopyLength >= length) {
            // just one copy
            System.arraycopy(src, offset, buffer, i, length);
        } else {
            // wraparound
            System.arraycopy(src, offset, buffer, i, firstCopyLength);
            System.arraycopy(src, offset + firstCopyLength, buffer, 0, length - firstCopyLength);
        }
        return this;
    }

    public int remaining() {
        return buffer.length - count;
    }

}
