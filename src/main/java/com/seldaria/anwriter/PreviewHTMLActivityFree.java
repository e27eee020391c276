/*
 * HTML preview of the free edition: it sets the previewhtmlfree content view itself, and after the
 * superclass finishes loading the preview it loads a banner with the preview ad id.
 */
package com.seldaria.anwriter;

import com.yandex.mobile.ads.banner.BannerAdView;

import app.editor.PreviewActivity;
import app.editor.SettingsWithAds;

public class PreviewHTMLActivityFree extends PreviewActivity {

    @Override
    protected void onBeforeCreate() {
        setContentView(R.layout.previewhtmlfree);
    }


    @Override
    protected void onPreviewLoaded() {
        super.onPreviewLoaded();
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_preview));

    }
}
