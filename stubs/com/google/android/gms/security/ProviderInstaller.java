// Stand-in for Google Play services (security): the platform's security provider is used as it is.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    /**
     * Does nothing here; Play services may update the provider or throw.
     */
    public static void installIfNeeded(Context context) {
    }
}
