// Stand-in for Google Play services (instantapps): the app is never an instant app, so its cookie
// is empty and setting it keeps nothing.
package com.google.android.gms.instantapps;

import android.content.Context;

public class InstantApps {
    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat();
    }

    public static class PackageManagerCompat {
        public byte[] getInstantAppCookie() {
            return new byte[0];
        }

        public boolean setInstantAppCookie(byte[] cookie) {
            return false;
        }
    }
}
