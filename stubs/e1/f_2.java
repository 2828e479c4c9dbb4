// Stand-in for Google Play Billing (obfuscated listener e1.f_2): the answer to a product details query.
package e1;

import java.util.List;

public interface f_2 {
    void b(com.android.billingclient.api.d_2 result, List list);
}
