// Stand-in for Google Play Billing (obfuscated name a_2 = the billing client). It answers unpaid:
// nothing is owned unless a test marks a product with setOwned, and a purchase flow ends as
// cancelled by the user. Answers arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class a_2 {
    private static final Set<String> owned = new HashSet<>();
    private static final Set<String> acknowledged = new HashSet<>();

    private final e1.h_2 purchasesListener;
    private boolean ready;

    /** For tests only: marks a product as owned (or not) by the user. */
    public static synchronized void setOwned(String productId, boolean isOwned) {
        if (isOwned)
            owned.add(productId);
        else {
            owned.remove(productId);
            acknowledged.remove(productId);
        }
    }

    private a_2(e1.h_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Builder e(Context context) {
        return new Builder();
    }

    public static class Builder {
        private e1.h_2 listener;

        public Builder c(e1.h_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases; nothing to do here. */
        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    /** Starts the connection. */
    public void h(e1.d_2 listener) {
        // Always connects and answers OK; real Play Billing setup can fail.
        ready = true;
        post(() -> listener.d(new d_2(0)));
    }

    /** Whether connected. */
    public boolean c() {
        return ready;
    }

    /** Ends the connection. */
    public void b() {
        ready = false;
    }

    /** Queries product details: every product asked for is on sale. */
    public void f(f_2 params, e1.f_2 listener) {
        List<e_2> details = new ArrayList<>();
        for (f_2.b_2 product : params.products)
            details.add(new e_2(product.productId));
        post(() -> listener.b(new d_2(0), details));
    }

    /** Launches a purchase flow: 7 when already owned, otherwise the flow ends cancelled (1). */
    public d_2 d(Activity activity, c_2 params) {
        synchronized (a_2.class) {
            for (c_2.b_2 product : params.products)
                if (owned.contains(product.details.productId))
                    return new d_2(7);
        }
        // Never shows a flow: the listener always gets cancelled (1) and null purchases.
        post(() -> purchasesListener.c(new d_2(1), null));
        return new d_2(0);
    }

    /** Queries the owned purchases. */
    public void g(e1.i_2 params, e1.g_2 listener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (a_2.class) {
            for (String productId : owned) {
                Purchase purchase = new Purchase(productId);
                purchase.acknowledged = acknowledged.contains(productId);
                purchases.add(purchase);
            }
        }
        post(() -> listener.a(new d_2(0), purchases));
    }

    /** Acknowledges a purchase. */
    public void a(e1.a_2 params, e1.b_2 listener) {
        synchronized (a_2.class) {
            for (String productId : owned)
                if (new Purchase(productId).d().equals(params.purchaseToken))
                    acknowledged.add(productId);
        }
        post(() -> listener.a(new d_2(0)));
    }
}
