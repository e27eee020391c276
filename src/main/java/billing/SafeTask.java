/*
 * A Runnable base class: run calls the subclass's execute and passes any Throwable, errors
 * included, with its message to o_2.c instead of letting it escape run.
 */
package billing;

import com.yandex.metrica.logger.o_2;

public abstract class SafeTask implements Runnable {

    public abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable t) {
            o_2.c(t, t.getMessage());
        }
    }
}
