// Stand-in for Google Play Billing (obfuscated name e_2 = the details of a product on sale).
package com.android.billingclient.api;

public class e_2 {
    public final String productId;

    public e_2(String productId) {
        this.productId = productId;
    }
}
