/*
 * Charset chooser of the free edition: it sets the codepageslist layout and loads a banner with
 * the codepage ad id once the superclass has prepared its content.
 */
package com.seldaria.anwriter;

import com.yandex.mobile.ads.banner.BannerAdView;

import app.editor.CharsetChooserActivity;
import app.editor.SettingsWithAds;

public class CpActivityFree extends CharsetChooserActivity {

    @Override
    protected void onPrepareContent() {
        super.onPrepareContent();
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_codepage));
    }

    @Override
    protected void configureLayout() {
        layoutId = R.layout.codepageslist;
    }

}
