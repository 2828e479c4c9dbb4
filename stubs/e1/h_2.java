// Stand-in for Google Play Billing (obfuscated listener e1.h_2): purchases updated by a purchase flow.
package e1;

import java.util.List;

public interface h_2 {
    void c(com.android.billingclient.api.d_2 result, List list);
}
