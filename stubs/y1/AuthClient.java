// Stand-in for the device-integrity service (y1): no integrity check is made; a token request
// completes through its task with a non-empty token built from the nonce, which the game-server
// stand-in accepts.
package y1;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class AuthClient {
    public static AuthClient create(Context context) {
        return new AuthClient();
    }

    public Task<AuthToken> requestToken(AuthRequestBuilder request) {
        return Task.forResult(new AuthToken("standin." + request.nonce));
    }
}
