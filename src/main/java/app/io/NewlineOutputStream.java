/*
 * Expands every LF into CR LF unless the byte written just before it was CR, and lastWasCr carries
 * that fact across calls. Both array writes funnel byte by byte through write(int).
 */
package app.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes every LF not preceded by CR as CR LF.
 */
public final class NewlineOutputStream extends FilterOutputStream {

    public NewlineOutputStream(OutputStream out) {
        super(out);
    }

    private boolean lastWasCr = false;

    @Override
    public synchronized void write(int ch) throws IOException {
        switch (ch) {
            case '\r': {
                lastWasCr = true;
                out.write('\r');
                break;
            }
            case '\n': {
                // This case falls into default, which clears lastWasCr and writes the LF itself;
                // for example "a\nb" goes out as a CR LF b, while "\r\n" is written unchanged.
                if (!lastWasCr) {
                    out.write('\r');
                }
            }
            // falls through
            default: {
                lastWasCr = false;
                out.write(ch);
            }
        }
    }

    @Override
    public synchronized void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
        while (len-- > 0) {
            write(b[off++]);
        }
    }

}
