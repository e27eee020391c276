// Stand-in for the Yandex mobile ads SDK (not the real SDK): told when initialisation completes.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
