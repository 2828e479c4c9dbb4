// Stand-in for Google Smart Lock for Passwords (play-services-auth credentials): there is no saved
// credential and none can be saved, so request and save fail through their tasks (as for a user
// with none); there is no hint picker.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class CredentialsClient {
    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        return Task.forException(new Exception("no saved credential"));
    }

    public Task<Void> save(Credential credential) {
        return Task.forException(new Exception("credentials are not saved by this stand-in"));
    }

    public Task<Void> delete(Credential credential) {
        return Task.forResult(null);
    }

    public Task<Void> disableAutoSignIn() {
        return Task.forResult(null);
    }

    /**
     * Throws, whereas the real client returns a PendingIntent for the picker.
     */
    public PendingIntent getHintPickerIntent(HintRequest request) {
        throw new IllegalStateException("no hint picker in this stand-in");
    }
}
