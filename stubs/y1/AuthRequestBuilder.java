// Stand-in for the device-integrity service (y1): a token request carrying the server's nonce
// (build() hands back the filled-in request itself).
package y1;

public class AuthRequestBuilder {
    String nonce;

    public static AuthRequestBuilder newBuilder() {
        return new AuthRequestBuilder();
    }

    public AuthRequestBuilder setNonce(String nonce) {
        this.nonce = nonce;
        return this;
    }

    public AuthRequestBuilder build() {
        return this;
    }
}
