/*
 * Supplies the current wall-clock time in milliseconds through a public, overridable instance
 * method.
 */
package billing;

public class Clock {
    public long currentTime() {
        return System.currentTimeMillis();
    }
}
