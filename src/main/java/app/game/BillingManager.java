/*
 * Tracks in-app purchases of the no-ads and no-links products and turns those features off once
 * they are owned. The constructor builds the billing client and asks for a check. requestAction
 * records the next step and calls billingClient.h, and callback d later runs that step as a
 * purchase query or a buy. queryPending stops requests from overlapping: it is set before client
 * calls and cleared in the callbacks or on failure. Purchase lists that arrive through callbacks a
 * and c go to handlePurchase, which updates the flags and marks the main menu dirty.
 */
package app.game;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.cyvanor.soldanor.MainActivity;

import e1.f_2;

import java.util.Collections;
import java.util.List;

public class BillingManager implements e1.d_2, e1.h_2, f_2, e1.g_2
{
    private MainActivity activity;
    private com.android.billingclient.api.a_2 billingClient;
    /**
     * Set in callback d: false only for result code 3, otherwise true, and forced true on code 0.
     * isPurchaseEnabled and launchPurchase depend on it.
     */
    private boolean billingReady;
    private boolean disposed = false;
    /**
     * While set, launchPurchase does nothing and requestAction skips calling the client again.
     */
    private boolean queryPending = false;
    /**
     * Starts true and is turned off by a matching purchase. handlePurchase only ever passes true,
     * so once off, the flag stays off for this instance, as does linksEnabled.
     */
    private boolean adsEnabled = true;
    private boolean linksEnabled = true;

    /**
     * Holds only the latest requested action; callback d reads it and resets it.
     */
    private PendingAction pendingAction = PendingAction.none;
    private enum PendingAction
    {
        none,
        check,
        buy
    }

    /**
     * If building the client throws, billingClient stays null and no check is requested, so
     * queryPurchases and launchPurchase return early.
     */
    public BillingManager(MainActivity act)
    {
        activity = act;
        billingReady = false;
        try
        {
            billingClient = com.android.billingclient.api.a_2.e(act)
                    .c(this)
                    .b()
                    .a();
            requestAction(PendingAction.check);
        }
        catch (Exception exc)
        {

        }

        // The main menu is marked dirty whether or not the client was built.
        if (activity.gameLoop.currentScreen instanceof MainMenu)
            activity.gameLoop.currentScreen.dirty = true;
    }

    private static void logResult(d_2 result)
    {

    }

    /**
     * A purchased product turns ads off, requests the HIDE_AD screen and marks the main menu
     * dirty.
     */
    private void updateAdsSetting(boolean purchased)
    {
        adsEnabled = !purchased;

        if (!adsEnabled)
            activity.showScreen(Screen.HIDE_AD);

        if (activity.gameLoop.currentScreen instanceof MainMenu)
            activity.gameLoop.currentScreen.dirty = true;
    }

    private void updateLinksSetting(boolean purchased)
    {
        linksEnabled = !purchased;

        if (activity.gameLoop.currentScreen instanceof MainMenu)
            activity.gameLoop.currentScreen.dirty = true;
    }

    /**
     * When a request is already pending, the client is not called again. The newly recorded action
     * waits for callback d, which runs whichever action was recorded last.
     */
    private void requestAction(PendingAction which)
    {
        pendingAction = which;
        if (queryPending) return;
        queryPending = true;
        billingClient.h(this);
    }

    /**
     * Does nothing after dispose, before billing is ready, without a client or while a request is
     * pending. If billingClient.c() is false, the buy is deferred through requestAction. Otherwise
     * a one-product "inapp" query for productId goes to billingClient.f, and its reply comes back
     * to this object.
     */
    private void launchPurchase(String productId)
    {
        if (disposed || !billingReady || billingClient == null || queryPending)
            return;

        if (!billingClient.c())
            requestAction(PendingAction.buy);
        else {
            queryPending = true;
            try {
                com.android.billingclient.api.f_2 params = com.android.billingclient.api.f_2.a()
                        .b(Collections.singletonList(
                                com.android.billingclient.api.f_2.b_2.a()
                                        .b(productId)
                                        .c("inapp")
                                        .a()))
                        .a();
                billingClient.f(params, this);
            } catch (Throwable exc) {
                queryPending = false;
            }
        }
    }

    @Override
    public void a(d_2 result, List list)
    {
        if (result.b() == 0)
        {
            for (Object obj : list)
            {
                handlePurchase((Purchase) obj);
            }
        }

        queryPending = false;
    }

    @Override
    public void b(d_2 billingResult,
                   List skuDetailsList) {
        // A null or empty list ends the request by clearing queryPending. Otherwise only the first
        // entry is used to build the flow parameters passed to billingClient.d along with the
        // activity.
        if (skuDetailsList == null || skuDetailsList.size() <= 0)
        {
            queryPending = false;
        } else {
            c_2 billingFlowParams;
            billingFlowParams = c_2.a()
                    .b(Collections.singletonList(
                            c_2.b_2.a()
                                    .b((e_2) skuDetailsList.get(0))
                                    .a()))
                    .a();
            billingResult = billingClient.d(activity, billingFlowParams);
            // Code 7 leads to a purchase query. Any other non-zero code clears queryPending, and
            // code 0 leaves it set.
            if (billingResult.b() == 7)
            {
                queryPurchases();
            }
            else {
                if (billingResult.b() != 0) {
                    queryPending = false;
                }
            }
        }
    }

    @Override
    public void c(d_2 result, List list)
    {
        // Cleared first so that, if queryPurchases has to defer through requestAction, the client
        // call there is not skipped.
        queryPending = false;

        if (result.b() == 0 && list != null)
        {
            for (Object obj : list)
            {
                handlePurchase((Purchase) obj);
            }
        }
        if (result.b() == 7)
        {
            queryPurchases();
        }
    }

    @Override
    public void d(d_2 result)
    {
        // Ignored after dispose. The saved action is taken and reset, and queryPending is cleared
        // before acting. billingReady is set to true before startPurchase because launchPurchase
        // refuses to run without it.
        if (disposed) return;

        billingReady = result.b() != 3;
        PendingAction action = pendingAction;
        pendingAction = PendingAction.none;
        queryPending = false;

        if (result.b() == 0)
        {
            billingReady = true;
            if (action == PendingAction.check) queryPurchases();
            if (action == PendingAction.buy) startPurchase();
        }
    }

    @Override
    public void e()
    {

    }

    /**
     * When billingClient.c() is false, the check goes through requestAction. Otherwise an "inapp"
     * request goes to billingClient.g with this object as listener. This path does not set
     * queryPending.
     */
    void queryPurchases()
    {
        if (disposed || billingClient == null) return;
        if (!billingClient.c())
        {
            requestAction(PendingAction.check);
            return;
        }
        billingClient.g(
                e1.i_2.a().b("inapp").a(),
                this);
    }

    /**
     * Sets disposed first so later callbacks return early. The client and activity are dropped, so
     * the instance cannot be used again.
     */
    public void dispose()
    {
        disposed = true;
        billingClient.b();
        billingClient = null;
        activity = null;
    }

    void handlePurchase(Purchase item)
    {
        // Only entries whose c() is 1 are handled, and products are matched by substring of
        // item.b(). When f() is false, a request built from item.d() goes to billingClient.a with
        // logResult as its callback, and logResult does nothing.
        if (item.c() == 1) {
            if (item.b().contains("soldanor.no_ads"))
                updateAdsSetting(item.c() == 1);
            if (item.b().contains("soldanor.no_links"))
                updateLinksSetting(item.c() == 1);
            if (!item.f()) {
                e1.a_2 ackPurchase = e1.a_2
                        .b()
                        .b(item.d())
                        .a();
                billingClient.a(ackPurchase, BillingManager::logResult);
            }
        }
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Buy is offered only once billing has connected and while ads are still on.
     */
    public boolean isPurchaseEnabled()
    {
        return billingReady && adsEnabled;
    }

    public boolean isOtherGamesEnabled() {
        return linksEnabled;
    }

    public void restorePurchases()
    {
        queryPurchases();
    }

    /**
     * Always targets the no-ads product.
     */
    public void startPurchase()
    {
        launchPurchase("soldanor.no_ads");
    }
}
