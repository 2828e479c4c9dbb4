// Stand-in for the legacy Google Consent SDK (com.google.ads.consent): the consent status is kept in
// the app's default preferences; an info request answers through its listener on the main thread.
// The user's location is unknown here, so consent counts as needed (k() is true).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConsentInformation {
    private static final String KEY = "consent_status";
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Ignores publisherIds and never fails; the real SDK asks a server and can report failure.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(e()));
    }

    /** Whether the request comes from the EEA or an unknown place. */
    public boolean k() {
        return true;
    }

    /** The stored consent status. */
    public ConsentStatus e() {
        return ConsentStatus.valueOf(prefs.getString(KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY, status.name()).apply();
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>(Collections.singletonList(new AdProvider("Google", "https://policies.google.com/privacy")));
    }
}
