/*
 * FTP save screen of the free edition, built on FileSaveActivity: it sets the ftpsavefile layout,
 * launches the free charset picker with request code 1, and loads a banner with the FTP-save ad id
 * after onReady.
 */
package com.seldaria.anwriter;

import android.content.Intent;

import com.yandex.mobile.ads.banner.BannerAdView;

import app.editor.FileSaveActivity;
import app.editor.SettingsWithAds;

public class FTPSaveActivityFree extends FileSaveActivity {

    @Override
    protected void openCharsetPicker() {
        startActivityForResult(new Intent(this, CpActivityFree.class), 1);
    }

    @Override
    protected void onReady() {
        super.onReady();
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_ftp_save));
    }

    @Override
    protected void chooseLayout() {
        layoutId = R.layout.ftpsavefile;
    }

}
