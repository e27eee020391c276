/*
 * Help screen of the free edition: it picks the help layout before the layout is built and adds a
 * banner once the superclass has set up its views.
 */
package com.seldaria.anwriter;

import com.yandex.mobile.ads.banner.BannerAdView;

import app.editor.HelpActivity;
import app.editor.SettingsWithAds;

public class HelpActivityFree extends HelpActivity {

    @Override
    protected void initLayoutViews() {
        super.initLayoutViews();
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_help));
    }

    @Override
    protected void configureBeforeLayout() {
        layoutId = R.layout.help;
    }

}
