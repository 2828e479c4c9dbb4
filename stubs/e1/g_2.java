// Stand-in for Google Play Billing (obfuscated listener e1.g_2): the answer to a query of owned purchases.
package e1;

import java.util.List;

public interface g_2 {
    void a(com.android.billingclient.api.d_2 result, List list);
}
