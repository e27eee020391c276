package app.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader whose lines end only at CR LF; a lone CR or LF stays part of the line.
 * Returns null at the end of the stream when nothing is left to return.
 */
public final class LineReader extends BufferedReader {

    public LineReader(Reader reader) {
        super(reader);
    }

    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean prevWasCr = false;
        char c;
        synchronized (lock) {
            int charCode;
            while ((charCode = read()) != -1) {
                c = (char) charCode;
                if (prevWasCr && c == '\n') {
                    return sb.substring(0, sb.length() - 1);
                }
                prevWasCr = (c == '\r');
                sb.append(c);
            }
            // end of stream: return what is left, if anything
            String result = sb.toString();
            // Null only when the stream ends with nothing buffered. An empty line ended by CR LF
            // returns "" above.
            if (result.length() == 0) {
                return null;
            }
            return result;
        }
    }
}
