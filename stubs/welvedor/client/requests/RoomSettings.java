// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): the settings a room
// is created with.
package welvedor.client.requests;

public class RoomSettings {
	private final String name;
	private String groupId = "default";
	private String password = "";
	private int maxUsers = 10;
	private int maxSpectators = 0;
	private boolean game;

	public RoomSettings(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public int getMaxSpectators() {
		return maxSpectators;
	}

	public void setMaxSpectators(int maxSpectators) {
		this.maxSpectators = maxSpectators;
	}

	public boolean isGame() {
		return game;
	}

	public void setGame(boolean game) {
		this.game = game;
	}
}
