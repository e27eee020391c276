/*
 * Filters an input stream whose close shuts the wrapped stream first and then the given socket;
 * reads pass through unchanged.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

// Closes the socket together with the stream.
public class SocketInputStream extends FilterInputStream {
    private final Socket socket;

    public SocketInputStream(Socket socket, InputStream in) {
        super(in);
        this.socket = socket;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // If closing the stream throws, this line is never reached.
        socket.close();
    }
}
