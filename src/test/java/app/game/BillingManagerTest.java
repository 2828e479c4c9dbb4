package app.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.a_2;
import com.cyvanor.soldanor.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        a_2.setOwned("soldanor.no_ads", false);
        if (activity != null) activity.finishing = true;
    }

    @Test
    public void buyEndsUnpaidAndAdsStay() {
        launch();
        assertTrue(activity.sessionManager.isPurchaseEnabled());

        activity.showScreen(Screen.BUY);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.sessionManager.isAdsEnabled());
        assertTrue(activity.sessionManager.isPurchaseEnabled());
    }

    @Test
    public void buyingAnOwnedProductRemovesAdsAndTheBuyItem() {
        launch();
        a_2.setOwned("soldanor.no_ads", true);

        // The store answers "already owned", so the purchases are queried again and applied.
        activity.showScreen(Screen.BUY);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.sessionManager.isAdsEnabled());
        assertFalse(activity.sessionManager.isPurchaseEnabled());
    }

    @Test
    public void ownedPurchaseIsRestoredOnResume() {
        launch();
        assertTrue(activity.sessionManager.isAdsEnabled());
        a_2.setOwned("soldanor.no_ads", true);

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.sessionManager.isAdsEnabled());
    }
}
