// Stand-in for Google Play Billing (obfuscated listener e1.d_2): the billing connection's state,
// d() when setup has finished, e() when the service disconnects.
package e1;

public interface d_2 {
    void d(com.android.billingclient.api.d_2 result);

    void e();
}
