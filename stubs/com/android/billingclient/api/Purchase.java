// Stand-in for Google Play Billing: an owned purchase. b() products, c() state (1 purchased),
// d() purchase token, f() acknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    boolean acknowledged;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> b() {
        return Collections.singletonList(productId);
    }

    /**
     * Always 1 here, while a real purchase can also be pending.
     */
    public int c() {
        return 1;
    }

    public String d() {
        return "token." + productId;
    }

    public boolean f() {
        return acknowledged;
    }
}
