/*
 * Robolectric tests of the purchase flow. Each test launches MainActivity and, where needed, sets
 * product ownership through a_2.setOwned. It then triggers a buy, a pause and resume, or a new
 * offline table. Finally it checks the session manager's ads and purchase flags, the menu's item
 * visibility and whether the table gets a banner. tearDown clears both product flags and sets
 * finishing, so nothing carries over to the next test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.a_2;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.google.android.gms.ads.AdView;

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
        // setup runs create, start and resume; the looper idle then runs the posted fragment
        // transactions so the menu exists.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainMenu menu() {
        // Assumes the menu is the fragment in R.id.container; the cast fails if another screen is
        // there.
        return (MainMenu) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** New game from the menu: the offline table, with whatever banner the app puts over it. */
    private BannerAdView bannerOnTheTable() {
        activity.showScreen(Screen.NEW_GAME);
        shadowOf(Looper.getMainLooper()).idle();
        // null when no banner was attached, which the owned-product test expects.
        return activity.navigator.adView;
    }

    @After
    public void tearDown() {
        a_2.setOwned("soldanor.no_ads", false);
        a_2.setOwned("soldanor.no_links", false);
        if (activity != null) activity.finishing = true;
    }

    @Test
    public void buyEndsUnpaidAndAdsStay() {
        launch();
        assertTrue(activity.sessionManager.isPurchaseEnabled());

        // Menu action 7 is the entry the owned-product test expects to disappear. With nothing
        // owned, the purchase ends unpaid and both flags stay true.
        activity.showScreen(menu().itemActions[7]);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.sessionManager.isAdsEnabled());
        assertTrue(activity.sessionManager.isPurchaseEnabled());
        // The table still shows the banner, loaded from the ad unit of the remote-config defaults.
        BannerAdView banner = bannerOnTheTable();
        // The banner must be a direct child of the screen container, not nested deeper.
        assertSame(activity.findViewById(R.id.container), banner.getParent());
        assertEquals("YOUR_BANNER_AD_UNIT_ID", ((AdView) banner.getChildAt(0)).getAdUnitId());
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
        assertFalse(menu().isItemVisible(7));
        assertNull(bannerOnTheTable());
    }

    @Test
    public void ownedPurchaseIsRestoredOnResume() {
        launch();
        assertTrue(activity.sessionManager.isAdsEnabled());
        assertTrue(menu().isItemVisible(8));
        a_2.setOwned("soldanor.no_ads", true);
        a_2.setOwned("soldanor.no_links", true);

        // A pause and resume cycle is enough for the newly owned products to be picked up; the
        // looper idle delivers the results.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.sessionManager.isAdsEnabled());
        // The other-games strip goes with the links product.
        assertFalse(menu().isItemVisible(8));
    }
}
