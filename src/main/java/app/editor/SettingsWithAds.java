/*
 * Document settings type that adds a helper for loading banner ads.
 */
package app.editor;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldaria.anwriter.DocumentSettings;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

public class SettingsWithAds extends DocumentSettings
{
	public SettingsWithAds(SharedPreferences prefs, Context context)
	{
		super(prefs, context);
		
	}

	/**
	 * Sets the block id and a fixed 320x50 size, then requests an ad with default request options.
	 */
	public static void loadBanner(BannerAdView banner, String id)
	{
		banner.setBlockId(id);
		banner.setAdSize(AdSize.BANNER_320x50);
		banner.loadAd(new AdRequest.Builder().build());
	}
}
