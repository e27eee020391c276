// Stand-in for the Yandex mobile ads SDK banner (not the real SDK): an empty view that takes its
// block id and size and never shows an ad, since there is no ad service here.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;

public class BannerAdView extends View {
    private String blockId;
    private AdSize adSize;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Only logs; the real Yandex banner requests an ad and shows what it receives.
     */
    public void loadAd(AdRequest request) {
        android.util.Log.d("ads-stand-in", "banner " + blockId + " " + adSize + ": no ad service");
    }
}
