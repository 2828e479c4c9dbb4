// Stand-in for Google Play Billing (obfuscated listener e1.b_2): the answer to acknowledging a purchase.
package e1;

public interface b_2 {
    void a(com.android.billingclient.api.d_2 result);
}
