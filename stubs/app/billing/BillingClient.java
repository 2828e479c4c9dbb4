// Stand-in for the store's in-app review service (named app.billing here): it answers as a store
// that shows nothing — a request is handed out and launching it completes at once.
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class BillingClient {
    public static BillingClient getClient(Context context) {
        return new BillingClient();
    }

    public Task<BillingRequest> queryPurchases() {
        return Task.forResult(new BillingRequest());
    }

    public Task<Void> launchBillingFlow(Activity activity, BillingRequest request) {
        return Task.forResult(null);
    }
}
