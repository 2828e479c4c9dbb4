// Stand-in for the legacy Google Consent SDK (com.google.ads.consent): the consent form's callbacks
// (b and d are the two string callbacks under the names the project's listener overrides).
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void b(String errorDescription) {
    }

    public void d(String errorDescription) {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
