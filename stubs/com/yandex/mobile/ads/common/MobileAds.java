// Stand-in for the Yandex mobile ads SDK (not the real SDK): initialisation completes at once on
// the main thread; the user's consent is kept.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private static boolean userConsent;

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        // Calls back without any setup, where the real SDK first initialises itself.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static boolean hasUserConsent() {
        return userConsent;
    }
}
