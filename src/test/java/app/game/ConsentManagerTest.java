package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.ConsentDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private MainActivity activity;

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (activity != null) activity.finishing = true;
    }

    /** The legacy flow: the banner waits for the consent dialog, then loads with the choice made. */
    private ConsentManager chooseInLegacyDialog(int button) {
        launch();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("useUMP", false));
        ConsentManager consent = new ConsentManager(activity);
        activity.consentManager = consent;
        consent.reset();
        shadowOf(Looper.getMainLooper()).idle();

        BannerAdView banner = new BannerAdView(activity);
        assertFalse(consent.canShowBanner(banner));
        shadowOf(Looper.getMainLooper()).idle();
        ConsentDialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ConsentDialog) dialog = (ConsentDialog) f;
        assertNotNull(dialog);

        dialog.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, banner.getChildCount());
        assertTrue(consent.canShowBanner(banner));
        return consent;
    }

    @Test
    public void personalisedChoiceLoadsPersonalisedAds() {
        assertFalse(chooseInLegacyDialog(R.id.button_personalised).isNonPersonalized());
    }

    @Test
    public void nonPersonalisedChoiceLoadsNonPersonalisedAds() {
        assertTrue(chooseInLegacyDialog(R.id.button_nonpersonalised).isNonPersonalized());
    }

    @Test
    public void withNothingRequiredAdsLoadWithoutAForm() {
        launch();
        assertTrue(activity.consentManager instanceof ConsentManager2);
        assertTrue(activity.consentManager.canShowBanner(new BannerAdView(activity)));

        InterstitialAdManager interstitial = new InterstitialAdManager(activity);
        interstitial.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(interstitial.interstitialAd);
        interstitial.show();
        assertNull(interstitial.interstitialAd);
    }
}
