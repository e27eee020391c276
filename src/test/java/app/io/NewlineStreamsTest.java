/*
 * Exercises the newline stream classes one at a time. LineReader splits lines, NewlineOutputStream
 * and NewlineInputStream convert between CR LF and other line ends, and the socket stream wrappers
 * must close their socket. Each test builds its input in memory from ASCII bytes and compares the
 * exact bytes or lines that come out, so any change to where a CR or LF is kept, added or dropped
 * shows up here.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** CR LF <-> LF conversion and line splitting. */
public class NewlineStreamsTest {

    /**
     * US-ASCII gives one byte per character, so expected and actual arrays can be compared byte
     * for byte.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void lineReaderSplitsOnlyAtCrLf() throws IOException {
        // A lone LF or a lone CR stays inside a line. "a\nb" is one line, the CR LF pair after it
        // ends an empty line, and the unterminated "c\rd" comes back as the last line before null.
        LineReader reader = new LineReader(new StringReader("a\nb\r\n\r\nc\rd"));
        assertEquals("a\nb", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("c\rd", reader.readLine());
        assertNull(reader.readLine());
    }

    @Test
    public void outputStreamWritesEachLoneLfAsCrLf() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NewlineOutputStream out = new NewlineOutputStream(bytes);
        // The CR that ends this write and the LF written alone next must come out as one CR LF,
        // not CR CR LF, so the stream has to carry the pending CR across calls; the CR before c
        // stays a bare CR.
        out.write(ascii("a\nb\r"));
        out.write('\n');
        out.write(ascii("\rc\n"));
        assertArrayEquals(ascii("a\r\nb\r\n\rc\r\n"), bytes.toByteArray());
    }

    @Test
    public void inputStreamTurnsCrLfIntoLineSeparator() throws IOException {
        String sep = System.lineSeparator();
        byte[] expected = ascii("one" + sep + "two\rthree" + sep);
        NewlineInputStream bulk = new NewlineInputStream(new ByteArrayInputStream(ascii("one\r\ntwo\rthree\r\n")));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // read(byte[]) returns -1 at end of stream, and a chunk may be shorter than the buffer,
        // hence the count n.
        for (int n; (n = bulk.read(buffer)) != -1; ) {
            got.write(buffer, 0, n);
        }
        assertArrayEquals(expected, got.toByteArray());

        // A CR at the very end with no LF after it passes through unchanged, here through the
        // single-byte read path.
        NewlineInputStream single = new NewlineInputStream(new ByteArrayInputStream(ascii("x\r\ny\r")));
        got.reset();
        for (int c; (c = single.read()) != -1; ) {
            got.write(c);
        }
        assertArrayEquals(ascii("x" + sep + "y\r"), got.toByteArray());
    }

    @Test
    public void socketStreamsCloseTheirSocket() throws IOException {
        // Port 0 picks a free port on loopback only, and a backlog of 1 is enough for the one
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
            try (Socket peer = server.accept()) {
                OutputStream out = new SocketOutputStream(client, client.getOutputStream());
                out.write(ascii("hi"), 0, 2);
                // Closing the wrapper stream must also close the socket it was given, on both the
                // writing and the reading side.
                out.close();
                assertTrue(client.isClosed());
                InputStream in = new SocketInputStream(peer, peer.getInputStream());
                assertEquals('h', in.read());
                in.close();
                assertTrue(peer.isClosed());
            }
        }
    }
}
