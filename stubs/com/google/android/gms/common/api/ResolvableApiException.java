// Stand-in for Google Play services (common.api): a failure the user could resolve (the stand-ins never raise it).
package com.google.android.gms.common.api;

import android.app.Activity;

public class ResolvableApiException extends Exception {
    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
