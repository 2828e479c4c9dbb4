// Stand-in for the game server (not rebuilt): a room with its users, spectators, variables and
// chat history; game rooms also hold their table (seats, readiness, the dealt hands).
package welvedor.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServerRoom {
	public final int id;
	public String name;
	public final String groupId;
	public final boolean game;
	public final int maxUsers;
	public final int maxSpectators;
	public final String password;
	public final Map<String, Object> vars = new ConcurrentHashMap<String, Object>();
	public final List<ServerUser> users = new CopyOnWriteArrayList<ServerUser>();
	public final List<ServerUser> spectators = new CopyOnWriteArrayList<ServerUser>();
	/** Public messages: {Integer sender id, Integer avatar, Long time, String nick, String text}. */
	final List<Object[]> history = new CopyOnWriteArrayList<Object[]>();
	/** When each user last joined the room: the messages since then reached them live. */
	final Map<ServerUser, Long> joined = new ConcurrentHashMap<ServerUser, Long>();

	// table of a game room
	byte[] rules;
	int seatCount;
	ServerUser[] seats;
	/** The players who pressed Start; in a rated room, the moderators who pressed Play. */
	final Set<ServerUser> ready = new CopyOnWriteArraySet<ServerUser>();
	boolean started;
	int dealer = -1;
	int[][] hands;
	int[] kitty;
	/** The deal's bookkeeping and the game totals; the players who acknowledged the deal's end. */
	TableGame play;
	final Set<ServerUser> acks = new CopyOnWriteArraySet<ServerUser>();

	ServerRoom(int id, String name, String groupId, boolean game, int maxUsers, int maxSpectators, String password) {
		this.id = id;
		this.name = name;
		this.groupId = groupId;
		this.game = game;
		this.maxUsers = maxUsers;
		this.maxSpectators = maxSpectators;
		this.password = password;
	}

	/** Users that are not spectators, in joining order. */
	public List<ServerUser> players() {
		List<ServerUser> list = new ArrayList<ServerUser>();
		for (ServerUser user : users)
			if (!spectators.contains(user))
				list.add(user);
		return list;
	}

	/** Seat of a user at the table, or -1. */
	int seatOf(ServerUser user) {
		if (seats != null)
			for (int i = 0; i < seats.length; i++)
				if (seats[i] == user)
					return i;
		return -1;
	}
}
