/*
 * Settings screen of the free edition: it sets the settings layout before setup, opens the free
 * charset picker with request code 1, and loads a banner after setup.
 */
package com.seldaria.anwriter;

import android.content.Intent;

import com.yandex.mobile.ads.banner.BannerAdView;

import app.editor.SettingsActivity;
import app.editor.SettingsWithAds;

public class SettingsActivityFree extends SettingsActivity {

    @Override
    protected void openCharsetPicker() {
        startActivityForResult(new Intent(this, CpActivityFree.class), 1);
    }

    @Override
    protected void onBeforeSetup() {
        layoutId = R.layout.settings;
    }

    @Override
    protected void onAfterSetup() {
        // Unlike the other free screens, this banner hook does not call its superclass first.
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_settings));
    }
}
