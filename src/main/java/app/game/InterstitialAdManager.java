/*
 * Loads one full-screen ad at a time, trying a remote-configured list of ad unit IDs in order
 * until one loads. load checks the consent manager and starts the chain. The load callbacks either
 * keep the ad or move on to the next ID, and show displays the ad and then discards it.
 */
package app.game;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyvanor.soldanor.MainActivity;

public class InterstitialAdManager extends InterstitialAdLoadCallback {
    public InterstitialAd interstitialAd;
    private MainActivity activity;
    private String[] adIds;
    private int adIndex;

    public InterstitialAdManager(Activity activity) {
        this.activity = (MainActivity) activity;
    }

    private boolean isAdLoaded() {
        return interstitialAd != null;
    }

    private void loadAt(int index) {
        adIndex = index;
        String id = adIds[index];
        AdRequest.Builder builder = new AdRequest.Builder();
        // After destroy the activity is null and no request is made, so a failure callback
        // arriving later ends the chain here.
        if (null == activity) {
            return;
        }
        if (activity.consentManager.isNonPersonalized()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = builder.build();
        InterstitialAd.load(activity, id, adRequest, this);
    }

    public void destroy() {
        activity = null;
    }
    public void load() {
        adIds = activity.getRemoteConfig().getString("adInterstitialIDs").split(",");
        // Skips loading while an ad is already held, so repeated calls keep a single ad.
        if (activity.consentManager.canShowInterstitial(this) && !isAdLoaded()) {
            try {
                MobileAds.setAppMuted(false);
            } catch (java.lang.Exception e) {
            }
            // Begins three entries from the end of the list, e.g. 4 IDs start at index 1.
            loadAt(Math.max(0, adIds.length - 3));
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    public void show() {
        if (isAdLoaded()) {
            interstitialAd.show(activity);
            // Each ad is shown once; another load is needed before the next show.
            interstitialAd = null;
        } else if (!activity.consentManager.canShowInterstitial(null)) {
            activity.consentManager.requestPrivacyOptions();
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // Stops at the last ID with no retry, e.g. with 3 IDs a failure at index 2 ends the chain.
        if (adIds.length > 1 && adIndex < adIds.length - 1) {
            int nextIndex = adIndex + 1;
            loadAt(nextIndex);
        }
    }
}
