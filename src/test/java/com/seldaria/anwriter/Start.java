/*
 * Runs AppLauncher through JUnitCore, printing progress to standard output, then ends the JVM with
 * status 0 only if every test passed, else 1.
 */
package com.seldaria.anwriter;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The app's start: runs AppLauncher, which launches MainActivityFree under Robolectric as its host. */
public final class Start {
    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        Result result = core.run(AppLauncher.class);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
