// Stand-in for Google Smart Lock for Passwords (play-services-auth credentials): a request for a saved login.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    public static class Builder {
        public Builder setPasswordLoginSupported(boolean supported) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}
