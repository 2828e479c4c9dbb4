// Stand-in for Google Smart Lock for Passwords (play-services-auth credentials): hands out the client.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient();
    }
}
