// Stand-in for Google Mobile Ads (play-services-ads): the banner load listener. No ad service is rebuilt.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
