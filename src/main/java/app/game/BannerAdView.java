/*
 * Hosts one banner AdView inside a frame and walks a remote-configured list of ad unit IDs as a
 * fallback chain. loadAds reads the config and, once the consent manager allows it, requestAdAt
 * builds or reuses a pending view and loads it. A failure moves to the next ID, while a success
 * promotes the pending view into the frame and arms a refresh timer. The timer posts
 * refreshRunnable on the main looper, and stopping it keeps the unused delay, so a restart resumes
 * the countdown rather than starting over. Methods touching adView and pendingAdView synchronize
 * on this view.
 */
package app.game;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.cyvanor.soldanor.MainActivity;

public class BannerAdView extends FrameLayout {
    private final BannerAdListener adListener;
    private AdView adView;
    /**
     * Ad being requested; it can be the same object as adView when reused, which is why the
     * destroy paths compare the two first.
     */
    private AdView pendingAdView;
    private String[] adUnitIds;
    private int adIndex;
    private long refreshSeconds;
    private long scheduledAt;
    /**
     * Milliseconds left until the next refresh; set on load or failure and reduced by
     * stopRefreshTimer.
     */
    private long remainingDelay;
    private AdSize adSize;
    private final MainActivity activity;
    private boolean accelerated = true;
    private boolean adViewAccelerated = true;
    private boolean reuse = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // scheduledAt is 0 after stopRefreshTimer, so a run that slipped past removeCallbacks
            // does nothing.
            if (scheduledAt == 0) {
                return;
            }
            // A paused or hidden banner skips the refresh without rescheduling it;
            // onVisibilityChanged, resumeAds or onAttachedToWindow start the timer again.
            if (activity.paused || !isShown()) {
                return;
            }
            synchronized (BannerAdView.this) {
                // Avoids stacking a second request while the pending view is still loading.
                if (pendingAdView == null || !pendingAdView.isLoading()) {
                    loadAds();
                }
            }
        }
    };

    private class BannerAdListener extends AdListener {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // At the last ID of the chain, or with a single ID, waits for the timer instead of
            // advancing; with refreshSeconds 0 no retry is scheduled.
            if (adUnitIds.length <= 1 || adIndex >= adUnitIds.length - 1) {
                if (refreshSeconds > 0) {
                    remainingDelay = 30 * 1000; // Retry in 30 seconds
                    startRefreshTimer();
                }
            } else if (!activity.paused && isShown()) {
                requestAdAt(adIndex + 1);
            }
        }
        @Override
        public void onAdLoaded() {
            // Stops the old countdown before the full refresh delay is set below.
            stopRefreshTimer();
            super.onAdLoaded();
            synchronized (BannerAdView.this) {
                if (null != pendingAdView) {
                    try {
                        // Moves the loaded pending view into the frame, replacing and destroying
                        // the one shown before.
                        promotePendingAd();
                        adView.requestLayout();
                    } catch (Exception e) {
                    }
                    if (refreshSeconds > 0) {
                        // refreshSeconds comes from remote config, e.g. 60 gives a 60000 ms
                        // refresh.
                        remainingDelay = refreshSeconds * 1000;
                        startRefreshTimer();
                    }
                }
            }
        }
    }

    public BannerAdView(Context context) {
        super(context);
        this.activity = (MainActivity) context;
        this.adListener = new BannerAdListener();
    }

    private synchronized void requestAdAt(int index) {
        adIndex = index;
        String adUnitId = adUnitIds[index];
        // A pending view bound to another unit is dropped, but it is not destroyed while it is
        // also the shown view.
        if (null != pendingAdView && !pendingAdView.getAdUnitId().equals(adUnitId)) {
            if (pendingAdView != adView) {
                pendingAdView.destroy();
            }
            pendingAdView = null;
        }
        if (null == pendingAdView) {
            // Reuses the shown view only for the same unit and the same acceleration mode, because
            // software layering set below is never undone on that view.
            if (reuse && null != adView && adView.getAdUnitId().equals(adUnitId) && adViewAccelerated == accelerated) {
                pendingAdView = adView;
            } else {
                pendingAdView = new AdView(activity.getApplicationContext());
                pendingAdView.setAdUnitId(adUnitId);
                pendingAdView.setAdSize(this.adSize);
            }
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        // The "npa" extra set to "1" asks AdMob for non-personalized ads.
        if (activity.consentManager.isNonPersonalized()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest request = builder.build();
        if (!accelerated) {
            pendingAdView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        pendingAdView.setAdListener(adListener);
        pendingAdView.loadAd(request);
        // With nothing shown yet, or with a single ID, the view is shown at once while it loads;
        // otherwise it waits as pending until onAdLoaded.
        if (this.adView == null || 1 == adUnitIds.length) {
            promotePendingAd();
        }
    }

    private synchronized void promotePendingAd() {
        // Records the mode of the view now shown, so requestAdAt can tell whether that view may be
        // reused.
        adViewAccelerated = accelerated;
        if (adView == pendingAdView) {
            return;
        }
        if (null != adView) {
            removeAllViews();
            adView.destroy();
        }
        adView = pendingAdView;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(adView, 0, params);
    }

    private void startRefreshTimer() {
        scheduledAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(refreshRunnable);
        // The delay is never negative, so an overdue refresh runs on the next handler turn.
        handler.postDelayed(refreshRunnable, Math.max(0, remainingDelay));
    }

    private void stopRefreshTimer() {
        handler.removeCallbacks(refreshRunnable);
        if (scheduledAt > 0) {
            // Keeps the unused part, e.g. a timer armed for 60000 ms and stopped after 20000 ms
            // leaves 40000 ms for the next start.
            remainingDelay -= Math.max(0, SystemClock.uptimeMillis() - scheduledAt);
        }
        scheduledAt = 0;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public synchronized void destroyAds() {
        stopRefreshTimer();
        if (null != adView) {
            adView.setAdListener(null);
            adView.destroy();
            // A reused view is both shown and pending; clearing pending here keeps it from being
            // destroyed a second time below.
            if (adView == pendingAdView) {
                pendingAdView = null;
            }
            adView = null;
        }
        if (null != pendingAdView) {
            pendingAdView.setAdListener(null);
            pendingAdView.destroy();
            pendingAdView = null;
        }
        removeAllViews();
    }

    public boolean isCollapsed() {
        // Having no view, or a view 2 pixels tall or less, counts as collapsed.
        return adView == null || adView.getHeight() <= 2;
    }

    @Override
    public synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adView != null && refreshSeconds > 0) {
            startRefreshTimer();
        }
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRefreshTimer();
    }
    @Override
    public synchronized void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE && adView != null && refreshSeconds > 0) {
            startRefreshTimer();
        }
    }

    public void loadAds() {
        // Config is reread on every load and refresh, so changes to the ID list or flags apply on
        // the next request.
        refreshSeconds = activity.getRemoteConfig().getLong("adTimeout");
        adUnitIds = activity.getRemoteConfig().getString("adBannerIDs").split(",");
        reuse = activity.getRemoteConfig().getBoolean("adBannerReuse");
        accelerated = activity.getRemoteConfig().getBoolean("adBannerAccelerated");
        if (activity.consentManager.canShowBanner(this)) {
            try {
                MobileAds.setAppMuted(true);
            } catch (java.lang.Exception e) {
            }
            // Starts three entries from the end of the list, e.g. 5 IDs begin at index 2 and 2 IDs
            // at index 0, leaving at most two fallbacks.
            requestAdAt(Math.max(0, adUnitIds.length - 3));
        }
    }

    public synchronized void pauseAds() {
        if (null != adView) {
            adView.pause();
        }
    }

    public synchronized void resumeAds() {
        if (null != adView) {
            adView.resume();
        }
        if (adView != null && refreshSeconds > 0) {
            startRefreshTimer();
        }
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
