// Stand-in for the legacy Google Consent SDK (com.google.ads.consent): the consent states.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
