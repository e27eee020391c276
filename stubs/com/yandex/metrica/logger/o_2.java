// Stand-in for the Yandex metrica crash logger (not the real library): logs the throwable.
package com.yandex.metrica.logger;

import android.util.Log;

public final class o_2 {
    private o_2() {
    }

    public static void c(Throwable throwable, String message) {
        Log.e("metrica", String.valueOf(message), throwable);
    }
}
