// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): logs out, keeping the
// connection.
package welvedor.client.requests;

public class LogoutRequest extends BaseRequest {
	public LogoutRequest() {
		super(LOGOUT);
	}
}
