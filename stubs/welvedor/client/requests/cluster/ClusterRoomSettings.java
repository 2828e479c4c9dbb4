// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): settings of a game
// room on a cluster server, with its invitation options.
package welvedor.client.requests.cluster;

import java.util.List;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import welvedor.client.requests.RoomSettings;

public class ClusterRoomSettings extends RoomSettings {
	private boolean isPublic = true;
	private int minPlayersToStartGame = 2;
	private int invitationExpiryTime = 15;
	private boolean notifyGameStarted;
	private List<Object> invitedPlayers;
	private ISFSObject invitationParams;

	public ClusterRoomSettings(String name) {
		super(name);
	}

	public boolean isPublic() {
		return isPublic;
	}

	public int getMinPlayersToStartGame() {
		return minPlayersToStartGame;
	}

	public int getInvitationExpiryTime() {
		return invitationExpiryTime;
	}

	public boolean getNotifyGameStarted() {
		return notifyGameStarted;
	}

	public List<Object> getInvitedPlayers() {
		return invitedPlayers;
	}

	public ISFSObject getInvitationParams() {
		return invitationParams;
	}
}
