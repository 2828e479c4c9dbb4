// Stand-in for the device-integrity service (y1): the integrity token sent to the game server.
package y1;

public class AuthToken {
    private final String token;

    AuthToken(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
