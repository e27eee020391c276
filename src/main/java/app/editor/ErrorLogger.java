package app.editor;

import android.util.Log;

/**
 * Writes error messages of the editor to the Android log.
 */
public class ErrorLogger {
    private static final ErrorLogger instance = new ErrorLogger();

    public static ErrorLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.e("anWriter", message);
    }
}
