// Stand-in for Google's User Messaging Platform (com.google.android.ump): the consent form and the
// privacy-options form are one plain dialog that asks for consent. The answer is stored as the status
// ConsentInformation reads (OBTAINED) with the publisher consent string the app reads
// (IABTCF_PublisherConsent: all purposes given or none), then the form ends with no error. When
// nothing is required the consent form call completes at once with no error.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            ask(activity, listener);
        else
            dismiss(listener, null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ask(activity, listener);
    }

    private static void ask(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("May this app and its ad partners use your data to personalise ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (d, w) -> answer(activity, "1111111111", listener))
                .setNegativeButton("Do not consent", (d, w) -> answer(activity, "0000000000", listener))
                .show();
    }

    private static void answer(Context context, String purposes, ConsentForm.OnConsentFormDismissedListener listener) {
        // Only these two keys are written; the real SDK stores the full IABTCF set.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt(ConsentInformation.KEY, ConsentInformation.ConsentStatus.OBTAINED)
                .putString("IABTCF_PublisherConsent", purposes).apply();
        dismiss(listener, null);
    }

    private static void dismiss(ConsentForm.OnConsentFormDismissedListener listener, FormError error) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }
}
