/*
 * Keeps the most recent bytes written to a stream in a fixed-size ring buffer, so a session's
 * output can be shown later with bounded memory. tee wraps an existing PrintStream so every write
 * goes to it first and then into append. snapshot reassembles the ring in write order and adds a
 * notice when older bytes were dropped. All access to the ring goes through methods synchronized
 * on the log.
 */
package com.lanririx.cnc.support;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Thread-safe bounded capture for the current application session. */
public final class SessionLog {
    public static final int CAPACITY = 256 * 1024;

    private final byte[] bytes;
    /**
     * next is the index for the next byte; size counts valid bytes and never exceeds the capacity.
     */
    private int next;
    private int size;
    private boolean truncated;

    public SessionLog(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("Positive log capacity required");
        bytes = new byte[capacity];
    }

    public synchronized void append(byte[] value, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, value.length);
        // A chunk at least as large as the buffer replaces all of it with the chunk's last
        // capacity bytes and restarts the ring at index 0.
        if (length >= bytes.length) {
            truncated |= length > bytes.length - size;
            System.arraycopy(value, offset + length - bytes.length, bytes, 0, bytes.length);
            next = 0;
            size = bytes.length;
            return;
        }
        // Copies up to the end of the array, then wraps the rest to index 0. For example, with
        // capacity 10, next 8 and length 5, two bytes go to the end and three to the start,
        // leaving next at 3.
        int first = Math.min(length, bytes.length - next);
        System.arraycopy(value, offset, bytes, next, first);
        System.arraycopy(value, offset + first, bytes, 0, length - first);
        next = (next + length) % bytes.length;
        truncated |= size + length > bytes.length;
        size = Math.min(bytes.length, size + length);
    }

    public synchronized String snapshot() {
        byte[] result = new byte[size];
        // The oldest byte sits size positions behind next, wrapped; with capacity 10, next 3 and
        // size 10 the read starts at index 3.
        int start = (next - size + bytes.length) % bytes.length;
        int first = Math.min(size, bytes.length - start);
        System.arraycopy(bytes, start, result, 0, first);
        System.arraycopy(bytes, 0, result, first, size - first);
        return (truncated ? "[Earlier log data omitted; showing the bounded session tail.]\n"
                : "") + new String(result, StandardCharsets.UTF_8);
    }

    /** Writes to the given stream and captures the same bytes in this log. */
    public PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override public void write(int value) {
                byte[] single = {(byte) value};
                write(single, 0, 1);
            }
            @Override public void write(byte[] value, int offset, int length) {
                original.write(value, offset, length);
                append(value, offset, length);
            }
            @Override public void flush() { original.flush(); }
        }, true, StandardCharsets.UTF_8);
    }
}
