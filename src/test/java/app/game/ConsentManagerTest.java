/*
 * Robolectric tests for the ad consent flows of MainActivity. They cover the legacy dialog path,
 * taken when remote config sets useUMP to false, and the UMP manager that a plain launch installs.
 * The helpers build on each other in order: launch starts the activity and drains the main looper,
 * legacyConsent swaps in a fresh ConsentManager and resets it, and legacyDialogForBanner has a
 * banner ask, which must be refused and must bring up the ConsentDialog. Each test then clicks a
 * dialog button or form answer and drains the looper again before checking the banner, the
 * interstitial, the stored status or the flags.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.lobby.Flags;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.ConsentDialog;
import com.cyvanor.soldanor.utils.PoliciesListFragment;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private MainActivity activity;
    /**
     * Set by legacyDialogForBanner and read afterwards by the test that called it; its child count
     * shows whether an ad view was added.
     */
    private BannerAdView banner;

    private void launch() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs the work those steps posted before any test looks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Setting finishing lets the activity's frame loop end, so its thread does not carry on
        // into the next test; the null check covers a test that failed before launching.
        if (activity != null) activity.finishing = true;
    }

    /**
     * Returns the first added fragment of the given type, or null when none is present; the tests
     * rely on null to check that a dialog or list was closed.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The legacy flow (useUMP off), with its consent info arrived and the status still undecided. */
    private void legacyConsent() {
        launch();
        // useUMP is made false before the ConsentManager is built and reset, so the reset below
        // runs with the legacy flow selected.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("useUMP", false));
        ConsentManager consent = new ConsentManager(activity);
        // The activity holds the manager that banners and interstitials consult, so replacing it
        // here routes later ad requests through the legacy one.
        activity.consentManager = consent;
        consent.reset();
        // Idling lets the work posted by reset() finish before any banner asks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The legacy flow: a banner asks first and gets the consent dialog instead. */
    private ConsentDialog legacyDialogForBanner() {
        ConsentManager consent = (ConsentManager) activity.consentManager;
        banner = new BannerAdView(activity);
        // With the status undecided canShowBanner answers false, and the same call queues the
        // consent dialog, which only appears once the looper idles.
        assertFalse(consent.canShowBanner(banner));
        shadowOf(Looper.getMainLooper()).idle();
        ConsentDialog dialog = shown(ConsentDialog.class);
        assertNotNull(dialog);
        return dialog;
    }

    /** The banner waits for the consent dialog, then loads with the choice made. */
    private ConsentManager chooseInLegacyDialog(int button) {
        legacyConsent();
        ConsentDialog dialog = legacyDialogForBanner();
        ConsentManager consent = (ConsentManager) activity.consentManager;

        // The click records the choice; idling then runs what it posted, which loads the banner
        // that was waiting.
        dialog.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One child means the banner added its ad view exactly once after the choice.
        assertEquals(1, banner.getChildCount());
        assertTrue(consent.canShowBanner(banner));
        return consent;
    }

    @Test
    public void personalisedChoiceLoadsPersonalisedAds() {
        // isNonPersonalized follows which of the two dialog buttons was pressed.
        assertFalse(chooseInLegacyDialog(R.id.button_personalised).isNonPersonalized());
    }

    @Test
    public void nonPersonalisedChoiceLoadsNonPersonalisedAds() {
        assertTrue(chooseInLegacyDialog(R.id.button_nonpersonalised).isNonPersonalized());
    }

    @Test
    public void withNothingRequiredAdsLoadWithoutAForm() {
        launch();
        assertTrue(activity.consentManager instanceof UmpConsentManager);
        // With no consent required the UMP manager allows the banner at once, with no form shown.
        assertTrue(activity.consentManager.canShowBanner(new BannerAdView(activity)));

        InterstitialAdManager interstitial = new InterstitialAdManager(activity);
        interstitial.load();
        shadowOf(Looper.getMainLooper()).idle();
        // The interstitial is ready as soon as the looper idles, and show() consumes it, so the
        // field is null afterwards.
        assertNotNull(interstitial.interstitialAd);
        interstitial.show();
        assertNull(interstitial.interstitialAd);
    }

    /** An interstitial asking while the status is undecided waits; the banner still opens the form, and both load. */
    @Test
    public void interstitialWaitingForConsentLetsTheBannerAskForIt() {
        legacyConsent();
        InterstitialAdManager interstitial = new InterstitialAdManager(activity);
        interstitial.load();
        // Right after load() the ad is still null because the undecided status keeps the request
        // waiting.
        assertNull(interstitial.interstitialAd);

        legacyDialogForBanner().getView().findViewById(R.id.button_personalised).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, banner.getChildCount());
        // The same single choice also releases the waiting interstitial, so one answer serves both
        // ad kinds.
        assertNotNull(interstitial.interstitialAd);
    }

    @Test
    public void privacyLinkListsTheAdProvidersAndOpensTheirPolicy() {
        legacyConsent();
        ConsentDialog dialog = legacyDialogForBanner();
        dialog.getView().findViewById(R.id.privacies_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PoliciesListFragment policies = shown(PoliciesListFragment.class);
        ListView list = policies.getView().findViewById(R.id.policies_list);
        // The first row of the list names the ad provider; tapping it must start a view intent on
        // that provider's policy page.
        assertEquals("Google", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://policies.google.com/privacy", open.getDataString());

        // Closing the list returns to the consent dialog, which still waits for a choice.
        policies.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(PoliciesListFragment.class));
        assertNotNull(shown(ConsentDialog.class));
    }

    private static void storeUmpStatus(int status) {
        Context app = RuntimeEnvironment.getApplication();
        // Writes the status under the ConsentInformation key in the app's default shared
        // preferences, before launch, so the consent info reads it at start; commit() writes
        // synchronously.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt(ConsentInformation.KEY, status).commit();
    }

    /** Answers the UMP stand-in's consent dialog that is showing. */
    private static void answerUmpForm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredUmpConsentIsAskedStoredAndStartsTheAds() {
        storeUmpStatus(ConsentInformation.ConsentStatus.REQUIRED);
        // Cleared so the test can see that the ads SDK starts only after the form is answered.
        MobileAds.initialized = false;
        launch();

        banner = new BannerAdView(activity);
        assertFalse(activity.consentManager.canShowBanner(banner));
        shadowOf(Looper.getMainLooper()).idle();
        // While the form is open the banner stays empty and the ads SDK is still not initialised.
        assertEquals(0, banner.getChildCount());
        assertFalse(MobileAds.initialized);

        // The positive button is the consent answer: it moves the status to OBTAINED, initialises
        // the ads and loads the waiting banner.
        answerUmpForm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                ((UmpConsentManager) activity.consentManager).consentInfo.getConsentStatus());
        assertTrue(MobileAds.initialized);
        assertEquals(1, banner.getChildCount());
        assertTrue(activity.consentManager.canShowBanner(banner));
    }

    @Test
    public void settingsOfferPrivacyOptionsOnlyOnceUmpConsentWasGiven() {
        launch();
        activity.showScreen(Screen.SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a stored status the privacy options button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_privacy).getVisibility());
        // Ends the first activity before the second launch reads the stored OBTAINED status.
        activity.finishing = true;

        storeUmpStatus(ConsentInformation.ConsentStatus.OBTAINED);
        launch();
        activity.showScreen(Screen.SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_privacy).getVisibility());

        // The privacy options reopen the consent question; consenting there turns personalised ads on.
        assertFalse(Flags.personalized);
        activity.findViewById(R.id.button_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerUmpForm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Flags.personalized);
    }
}
