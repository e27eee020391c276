/*
 * Filters an output stream whose close first closes the wrapped stream, which FilterOutputStream
 * flushes beforehand, and then closes the socket.
 */
package app.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

// Closes the socket together with the stream.
public class SocketOutputStream extends FilterOutputStream {

    private final Socket socket;

    public SocketOutputStream(Socket socket, OutputStream out) {
        super(out);
        this.socket = socket;
    }

    @Override
    public void close() throws IOException {
        super.close();
        socket.close();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Hands the whole range to the wrapped stream in one call, instead of FilterOutputStream's
        // default of writing one byte at a time.
        out.write(buffer, offset, length);
    }

}
