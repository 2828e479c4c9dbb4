// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): logs in to a zone
// with user name and password hash (an empty name logs in as a guest), with extra parameters.
package welvedor.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import welvedor.client.ISmartFox;

public class LoginRequest extends BaseRequest {
	private final String userName, password, zoneName;
	private final ISFSObject params;

	public LoginRequest(String userName, String password, String zoneName) {
		this(userName, password, zoneName, null);
	}

	public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
		super(LOGIN);
		this.userName = userName;
		this.password = password;
		this.zoneName = zoneName;
		this.params = params;
	}

	@Override
	public void execute(ISmartFox sfs) {
		sfso.putUtfString("u", userName != null ? userName : "");
		sfso.putUtfString("w", password != null ? password : "");
		sfso.putUtfString("z", zoneName);
		if (params != null)
			sfso.putSFSObject("p", params);
	}
}
