// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a room as
// the client sees it.
package welvedor.client.entities;

import java.util.List;

public interface Room {
	int getId();
	String getName();
	String getGroupId();
	boolean isGame();
	boolean isJoined();
	boolean isPasswordProtected();
	int getMaxUsers();
	int getMaxSpectators();
	int getUserCount();
	int getSpectatorCount();
	List<User> getUserList();
	List<User> getPlayerList();
	List<User> getSpectatorList();
	User getUserByName(String name);
	boolean containsUser(User user);
	boolean containsVariable(String name);
	Variable getVariable(String name);
	List<Variable> getVariables();
}
