// Stand-in for Google Play Billing (obfuscated name d_2 = a billing result): b() is the response code
// (0 OK, 1 user cancelled, 3 billing unavailable, 7 item already owned).
package com.android.billingclient.api;

public class d_2 {
    private final int responseCode;

    public d_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
