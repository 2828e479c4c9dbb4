// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): the client's
// live view of a logged-in user of the in-process server stand-in (welvedor.server). The name is
// the player id; the nickname, avatar and rating are the variables n, a, r.
package welvedor.client.entities;

import welvedor.client.SmartFox;
import welvedor.server.ServerUser;

public class User {
	private final SmartFox owner;
	public final ServerUser user;

	public User(SmartFox owner, ServerUser user) {
		this.owner = owner;
		this.user = user;
	}

	public int getId() {
		return user.id;
	}

	public String getName() {
		return user.name;
	}

	public boolean isItMe() {
		return owner.me() == user;
	}

	public boolean isGuest() {
		return user.account == null;
	}

	public boolean isAdmin() {
		return user.account != null && user.account.privilege >= 3;
	}

	public boolean isModerator() {
		return user.account != null && user.account.privilege == 2;
	}

	public boolean isPlayerInRoom(Room room) {
		return ((SFSRoom) room).room.players().contains(user);
	}

	public boolean isSpectatorInRoom(Room room) {
		return ((SFSRoom) room).room.spectators.contains(user);
	}

	public boolean containsVariable(String name) {
		return user.vars.containsKey(name);
	}

	public Variable getVariable(String name) {
		return user.vars.containsKey(name) ? new Variable(name, user.vars.get(name)) : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && ((User) o).user == user;
	}

	@Override
	public int hashCode() {
		return user.id;
	}

	@Override
	public String toString() {
		return "User " + user.name;
	}
}
