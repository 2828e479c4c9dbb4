// Stand-in for the legacy Google Consent SDK (com.google.ads.consent): answer to a consent info request.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);
}
