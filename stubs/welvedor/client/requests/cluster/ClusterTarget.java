// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a room on a given
// cluster server.
package welvedor.client.requests.cluster;

public class ClusterTarget {
	private final String serverId;
	private final int roomId;

	public ClusterTarget(String serverId, int roomId) {
		this.serverId = serverId;
		this.roomId = roomId;
	}

	public String getServerId() {
		return serverId;
	}

	public int getRoomId() {
		return roomId;
	}
}
