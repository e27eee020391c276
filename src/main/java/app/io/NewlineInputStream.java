/*
 * Replaces each CR LF pair with the platform line separator when that separator is not CR LF, and
 * passes a lone CR through unchanged. On CR LF platforms every read goes straight to the pushback
 * stream. readNormalized reads one byte ahead and pushes back either that byte or the separator
 * bytes. The array read loops over it, sharing pendingCount to bound how many bytes one call
 * takes.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Input stream that turns CR LF into the platform line separator.
 */
public final class NewlineInputStream extends PushbackInputStream {

    final static String lineSeparator = System.getProperty("line.separator");
    final static boolean isCrlf = lineSeparator.equals("\r\n");
    final static byte[] lineSeparatorBytes;

    static {
        try {
            lineSeparatorBytes = lineSeparator.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Broken JVM - cannot find US-ASCII charset!", e);
        }
    }

    public NewlineInputStream(InputStream in) {
        // The pushback capacity is the separator length plus one, which is room for the separator
        // bytes that readNormalized unreads.
        super(in, lineSeparatorBytes.length + 1);
    }

    // bytes still to be returned by read(byte[], int, int)
    private int pendingCount = 0;

    private int readNormalized() throws IOException {
        int result = super.read();
        if (result == '\r') {
            int nextChar = super.read();
            if (nextChar == '\n') {
                // CR LF: replace with the platform line separator
                unread(lineSeparatorBytes);
                // Takes the first separator byte back out and leaves the rest buffered for later
                // reads; on an LF-only platform, for example, CR LF yields a single LF.
                result = super.read();
                // Counts the extra input byte that was consumed, so in the array read a replaced
                // pair uses two of the allowed bytes.
                pendingCount--;
            } else {
                // a lone CR is returned as is
                if (nextChar != -1) {
                    unread(nextChar);
                }
            }
        }
        return result;
    }

    @Override
    public int available() throws IOException {
        if (in == null) throw new IOException("Stream closed");
        return buf.length - pos + in.available();
    }

    @Override
    public int read() throws IOException {
        if (isCrlf) {
            return super.read();
        } else {
            return readNormalized();
        }
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        if (isCrlf) {
            return super.read(b, off, len);
        } else {
            if (len < 1) return 0;
            // Example: with len 10 and 3 bytes available, at most 3 bytes are read; with 0
            // available, pendingCount is raised to 1, so the call blocks for one byte instead of
            // returning 0.
            int availableLength = available();
            if (len > availableLength) {
                len = availableLength;
            }
            // read at most the available bytes, but always try at least one
            int start = off;
            pendingCount = len;
            if (pendingCount < 1) {
                pendingCount = 1;
            }
            int c = readNormalized();
            // End of stream is reported only when not even the first byte arrives; a later end
            // just stops the loop and returns the count so far.
            if (c == -1) return -1;
            do {
                b[off++] = (byte) c;
            }
            while (--pendingCount > 0 && -1 != (c = readNormalized()));
            return off - start;
        }
    }
}
