/*
 * File list screen of the free edition: it uses the filelist layout, opens the free charset
 * picker, and loads a banner with the open-all ad id after the superclass onReady.
 */
package com.seldaria.anwriter;

import android.content.Intent;

import com.yandex.mobile.ads.banner.BannerAdView;

import editor.FileListActivity;
import app.editor.SettingsWithAds;

public class AllFilesActivityFree extends FileListActivity {

    @Override
    protected void configureLayout() {
        layoutId = R.layout.filelist;
    }

    @Override
    protected void openCharsetPicker() {
        // Request code 1 is the code that every free screen here uses when it launches the charset
        // picker.
        startActivityForResult(new Intent(this, CpActivityFree.class), 1);
    }

    @Override
    protected void onReady() {
        super.onReady();
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_open_all));
    }


}
