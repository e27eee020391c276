/*
 * File open screen of the free edition: it sets the fileopenlist layout, opens the free charset
 * picker, and loads a banner after onReady.
 */
package com.seldaria.anwriter;

import android.content.Intent;

import com.yandex.mobile.ads.banner.BannerAdView;

import app.editor.FileBrowserActivity;
import app.editor.FileOpenActivity;
import app.editor.SettingsWithAds;

public class FilesOpenActivityFree extends FileOpenActivity {

    @Override
    protected void openCharsetPicker() {
        startActivityForResult(new Intent(this, CpActivityFree.class), 1);
    }

    @Override
    protected void onReady() {
        super.onReady();
        BannerAdView adView = findViewById(R.id.adView);
        SettingsWithAds.loadBanner(adView, getString(R.string.banner_ad_yandex_open));
    }

    @Override
    protected void prepareBeforeCreate() {
        layoutId = R.layout.fileopenlist;
    }

    @Override
    protected void showAllFiles() {
        // Opens the full file list with this screen's extension filter and codepage, and its
        // result returns under code 4; SINGLE_TOP avoids launching a second copy when one is
        // already on top.
        Intent fileIntent = new Intent(this, AllFilesActivityFree.class);
        fileIntent.putExtra(FileBrowserActivity.extensionsKey, extensions);
        fileIntent.putExtra(FileBrowserActivity.codepageKey, codepage);
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(fileIntent, 4);
    }

}
