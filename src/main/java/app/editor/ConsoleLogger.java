package app.editor;

import android.util.Log;

/**
 * Writes diagnostic messages of the editor to the Android log.
 */
public class ConsoleLogger {
    private static final ConsoleLogger instance = new ConsoleLogger();

    public static ConsoleLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("anWriter", message);
    }
}
