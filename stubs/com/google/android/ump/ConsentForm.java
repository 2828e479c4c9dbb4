// Stand-in for Google's User Messaging Platform (com.google.android.ump): the consent form's dismiss callback.
package com.google.android.ump;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
