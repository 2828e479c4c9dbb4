// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): the client's
// live view of a room kept by the in-process server stand-in (welvedor.server).
package welvedor.client.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welvedor.client.SmartFox;
import welvedor.server.ServerRoom;
import welvedor.server.ServerUser;

public class SFSRoom implements Room {
	private final SmartFox owner;
	public final ServerRoom room;

	public SFSRoom(SmartFox owner, ServerRoom room) {
		this.owner = owner;
		this.room = room;
	}

	public int getId() {
		return room.id;
	}

	public String getName() {
		return room.name;
	}

	public String getGroupId() {
		return room.groupId;
	}

	public boolean isGame() {
		return room.game;
	}

	public boolean isJoined() {
		ServerUser me = owner.me();
		return me != null && room.users.contains(me);
	}

	public boolean isPasswordProtected() {
		return room.password != null && room.password.length() > 0;
	}

	public int getMaxUsers() {
		return room.maxUsers;
	}

	public int getMaxSpectators() {
		return room.maxSpectators;
	}

	public int getUserCount() {
		return room.game ? room.players().size() : room.users.size();
	}

	public int getSpectatorCount() {
		return room.spectators.size();
	}

	private List<User> view(List<ServerUser> users) {
		List<User> list = new ArrayList<User>();
		for (ServerUser user : users)
			list.add(owner.userView(user));
		return list;
	}

	public List<User> getUserList() {
		return view(new ArrayList<ServerUser>(room.users));
	}

	public List<User> getPlayerList() {
		return view(room.players());
	}

	public List<User> getSpectatorList() {
		return view(new ArrayList<ServerUser>(room.spectators));
	}

	public User getUserByName(String name) {
		for (ServerUser user : new ArrayList<ServerUser>(room.users))
			if (user.name.equals(name))
				return owner.userView(user);
		return null;
	}

	public boolean containsUser(User user) {
		return user != null && room.users.contains(user.user);
	}

	public boolean containsVariable(String name) {
		return room.vars.containsKey(name);
	}

	public Variable getVariable(String name) {
		return room.vars.containsKey(name) ? new Variable(name, room.vars.get(name)) : null;
	}

	public List<Variable> getVariables() {
		List<Variable> list = new ArrayList<Variable>();
		for (Map.Entry<String, Object> e : room.vars.entrySet())
			list.add(new Variable(e.getKey(), e.getValue()));
		return list;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SFSRoom && ((SFSRoom) o).room == room;
	}

	@Override
	public int hashCode() {
		return room.id;
	}

	@Override
	public String toString() {
		return "Room " + room.id + " " + room.name;
	}
}
