/*
 * Gates banner and interstitial ads on consent information and forms from Google's User Messaging
 * Platform. A blocked canShowBanner or canShowInterstitial keeps the caller, starts a consent
 * update through reset, and may show a form. The ConsentListener callbacks then update the
 * personalization flag, initialize the Mobile Ads SDK if allowed, and call resetAds, which reruns
 * the kept callers' loads. Form requests are limited to one per minute from lastRequestTime unless
 * an update has set forceRefresh. A postponed request is retried through the main-looper handler.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.cyvanor.soldanor.MainActivity;

import app.lobby.Flags;
import app.soldanor.GameSettingsStore;

public class UmpConsentManager implements ActionHandler {
    public MainActivity activity;
    public ConsentInformation consentInfo;
    private ConsentListener consentListener;
    private BannerAdView banner;
    private InterstitialAdManager interstitial;
    private long lastRequestTime;
    /**
     * Minimum spacing of 60000 ms between consent requests, counted from lastRequestTime.
     */
    private final int retryDelayMillis = 60 * 1000;
    private boolean forceRefresh = false;
    private boolean formShowing = false;
    /**
     * Set when a form closes with an error; both gates then let ads through until the next consent
     * update clears it.
     */
    private boolean formDismissed = false;
    /**
     * True while a banner-triggered consent request is outstanding, so repeated canShowBanner
     * calls do not start another one.
     */
    private boolean requestPending = false;
    private boolean adsInitialized = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // A hidden or paused banner drops the retry and clears the flag, so the next
            // canShowBanner schedules it again.
            if (activity.paused || !banner.isShown())
                requestPending = false;
            else {
                requestPrivacyOptions();
            }
        }
    };

    private class ConsentListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener, ConsentForm.OnConsentFormDismissedListener {
        @Override
        public void onConsentInfoUpdateSuccess() {
            cancelRetry();
            forceRefresh = true;
            formDismissed = false;
            requestPending = false;
            // Only the banner path sets formShowing. On that path a required form is shown if the
            // banner is visible, while other outcomes go straight to reloading ads.
            if (formShowing && consentInfo.isConsentFormAvailable() && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                if (banner.isShown()) {
                    requestPending = true;
                    requestPrivacyOptions();
                }
            } else {
                updateMuteState();
                resetAds();
            }
        }
        @Override
        public void onConsentInfoUpdateFailure(FormError formError) {
            cancelRetry();
            forceRefresh = true;
            formDismissed = false;
            requestPending = false;
            updateMuteState();
            resetAds();
        }
        @Override
        public void onConsentFormDismissed(FormError formError) {
            if (formError != null) {
                formDismissed = true;
            }
            updateMuteState();
            if (consentInfo.canRequestAds()) {
                initializeAds();
            }
            resetAds();
        }
    }

    private void initializeAds() {
        // Initialization runs once per manager, whichever callback reaches it first.
        if (adsInitialized) {
            return;
        }
        adsInitialized = true;
        MobileAds.initialize(activity.getApplicationContext());
        Flags.init();
        MobileAds.setAppVolume(SoundController.toVolume(GameSettingsStore.soundVolume));
    }

    private void resetAds() {
        if (consentInfo.canRequestAds()) {
            initializeAds();
        }
        requestPending = false;
        if (null != banner) {
            BannerAdView tmpBanner = banner;
            // The field is cleared before loadAds because loading asks canShowBanner again, which
            // stores the banner anew if ads are still blocked.
            banner = null;
            tmpBanner.loadAds();
        }
        if (null != interstitial) {
            InterstitialAdManager tmpInterstitial = interstitial;
            interstitial = null;
            tmpInterstitial.load();
        }
    }

    private void updateMuteState() {
        boolean isPersonalized = false;
        if (consentInfo != null && consentInfo.getConsentStatus() == 3) {
            // Read the stored publisher consent string
            SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String publisherConsent = prefs.getString("IABTCF_PublisherConsent", null);
            // A missing or short consent string leaves the flag false.
            if (publisherConsent != null && publisherConsent.length() >= 10) {
                isPersonalized = publisherConsent.substring(7).startsWith("111");
            }
        } else if (consentInfo.getConsentStatus() == 1) {
            isPersonalized = true;
        }
        app.lobby.Flags.setPersonalized(activity, isPersonalized);
    }

    private void scheduleRetry() {
        handler.removeCallbacks(retryRunnable);
        // Waits out the rest of the minute, e.g. a retry scheduled 20 s after the last request
        // fires in 40 s.
        handler.postDelayed(retryRunnable, Math.max(0, retryDelayMillis - Math.max(0, System.currentTimeMillis() - lastRequestTime)));
    }
    private void cancelRetry() {
        handler.removeCallbacks(retryRunnable);
    }
    @Override
    public boolean isNonPersonalized() {
        // Always false, so this manager never reports a non-personalized mode.
        return false;
    }

    public UmpConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void reset() {
        // Stamping the time here makes the rate limit count from each consent update request.
        lastRequestTime = System.currentTimeMillis();
        consentListener = new ConsentListener();
        consentInfo = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInfo.requestConsentInfoUpdate(activity, params, consentListener, consentListener);
        // Consent kept from an earlier session can allow ads before the update returns, so the SDK
        // starts at once.
        if (consentInfo.canRequestAds()) {
            initializeAds();
        }
    }

    @Override
    public boolean canShowBanner(BannerAdView banner) {
        // Blocks while consent is unknown or ads may not be requested, unless a form has closed
        // with an error.
        if (!formDismissed && (null == consentInfo || !consentInfo.canRequestAds())) {
            this.banner = banner;
            if (requestPending) {
                return false;
            }
            requestPending = true;
            formShowing = true;
            if (null == consentInfo) {
                reset();
            }
            // Within a minute of the last request, and before any update has arrived, the form is
            // postponed to the retry timer.
            if (!forceRefresh && lastRequestTime + retryDelayMillis > System.currentTimeMillis()) {
                scheduleRetry();
            } else {
                requestPrivacyOptions();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean canShowInterstitial(InterstitialAdManager interstitial) {
        if (!formDismissed && (null == consentInfo || !consentInfo.canRequestAds())) {
            this.interstitial = interstitial;
            if (null == consentInfo) {
                // The interstitial path clears formShowing, so a successful update reloads ads
                // rather than showing a form.
                formShowing = false;
                reset();
            }
            return false;
        }
        return true;
    }

    @Override
    public void requestPrivacyOptions() {
        // Does nothing inside the one-minute window unless an update has set forceRefresh.
        if (forceRefresh || lastRequestTime + retryDelayMillis <= System.currentTimeMillis()) {
            // A required consent status shows the consent form; otherwise the privacy options form
            // is shown.
            if (consentInfo != null && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, consentListener);
            } else {
                UserMessagingPlatform.showPrivacyOptionsForm(activity, consentListener);
            }
        }
    }

    @Override
    public boolean isActive() {
        // Active only when ads are enabled for the session and privacy options are required for
        // this user.
        return activity.sessionManager.isAdsEnabled() && consentInfo != null &&
                consentInfo.getPrivacyOptionsRequirementStatus() ==
                                      ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }
}
