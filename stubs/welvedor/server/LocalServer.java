// Stand-in for the game server (not rebuilt): a plain in-memory server reached in-process by the
// SmartFox stand-in when the client is configured for this machine. It keeps accounts, logged-in
// users, room groups (Chats, Rated_Games, Friendly_Games; rated games are played at tables of
// Rated_Tables) with their rooms, buddy lists and invitations, and answers each request and
// extension command from that state. At a game table it deals when every player has pressed Start
// (at a rated table once it is full) and relays the players' packets; it judges no move, but
// keeps the deal (TableGame): it gives the declarer the kitty, sends the melds, scores each deal and
// deals the next.
// Mail it would send (new passwords, deletion codes) is kept in mailbox.
package welvedor.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import welvedor.client.requests.BaseRequest;
import welvedor.client.util.SFSErrorCodes;

public class LocalServer {
	// error codes of this stand-in (the client maps each code to its text)
	public static final short ERR_NO_ACCOUNT = 2, ERR_PASSWORD = 3, ERR_BANNED = 4, ERR_ROOM_FULL = 20,
			ERR_ALREADY_LOGGED_IN = 20, ERR_NO_ROOM = 22, ERR_ROOM_PASSWORD = 21, ERR_EMAIL_TAKEN = 100,
			ERR_WRONG_CODE = 102, ERR_DELETE_ATTEMPTS = 103, ERR_OLD_VERSION = 28;
	public static final long DELETION_DELAY = 14L * 24 * 60 * 60 * 1000;

	private static LocalServer instance;

	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final List<ServerRoom> rooms = new CopyOnWriteArrayList<ServerRoom>();
	private final Map<Integer, Session.InvitationData> invitations = new HashMap<Integer, Session.InvitationData>();
	/** Mail sent by the server: address to messages. */
	public final Map<String, List<String>> mailbox = Collections.synchronizedMap(new HashMap<String, List<String>>());
	// a test may seed it for a repeatable deal
	public Random random = new SecureRandom();
	/** Client version codes (login parameter v): below minVersion login is refused, below latestVersion an update is offered. */
	public int minVersion, latestVersion;
	private int nextAccountId = 1001, nextRoomId = 1, nextGuestId = 1, nextInvitationId = 1;

	public static synchronized LocalServer get() {
		if (instance == null)
			instance = new LocalServer();
		return instance;
	}

	/** Forgets everything (tests start from an empty server). */
	public static synchronized void reset() {
		instance = null;
	}

	/** Only this machine is served; nothing else is ever contacted. */
	public static boolean isThisMachine(String host) {
		return host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("::1") || host.equals("0.0.0.0"));
	}

	private LocalServer() {
		addRoom("Chat", "Chats", false, 500, 0, null);
		for (int players = 4; players >= 3; players--) {
			ServerRoom rated = addRoom("Rated_" + players + "_players", "Rated_Games", false, 200, 0, null);
			rated.vars.put("p", 0);
			SFSObject rules = new SFSObject();
			rules.putByteArray("u", ratedRules(players));
			rated.vars.put("u", rules);
			// the lobby's wait in seconds before a player's rating band (10 bands of 10 points) is lowered
			SFSObject bands = new SFSObject();
			bands.putByteArray("t", new byte[] { 10, 10, 15, 15, 20, 20, 25, 25, 30, 30 });
			rated.vars.put("t", bands);
		}
	}

	/**
	 * Rules of a rated room in the form Rules.load reads: double deck; for 4 players 4 cards passed
	 * and the kitty off, for 3 players a kitty of 3.
	 */
	private static byte[] ratedRules(int players) {
		byte passed = (byte) (players == 3 ? 3 : 4), kittyOff = (byte) (players == 3 ? 0 : 1);
		return new byte[] { 0, 1, 1, 1, 1, 1, 25, 15, 1, 2, 0, passed, 1, 0, 0, (byte) players, 0, 0, kittyOff, 0, 0 };
	}

	private ServerRoom addRoom(String name, String group, boolean game, int maxUsers, int maxSpectators, String password) {
		ServerRoom room = new ServerRoom(nextRoomId++, name, group, game, maxUsers, maxSpectators, password);
		rooms.add(room);
		return room;
	}

	public List<ServerRoom> roomList() {
		return new ArrayList<ServerRoom>(rooms);
	}

	public synchronized Account account(int id) {
		return accounts.get(id);
	}

	public synchronized Account accountByEmail(String email) {
		for (Account account : accounts.values())
			if (account.email.equalsIgnoreCase(email))
				return account;
		return null;
	}

	/** Sets a player's rights: 0 player, 2 moderator, 3 administrator. */
	public synchronized void setPrivilege(String email, int privilege) {
		accountByEmail(email).privilege = privilege;
	}

	public synchronized Session connect(Session.Client client, String zone) {
		Session session = new Session(client, zone);
		session.groups.add("Chats");
		sessions.add(session);
		return session;
	}

	public synchronized void disconnect(Session session) {
		logout(session);
		sessions.remove(session);
	}

	/** Closes a session from the server side (kick, ban). */
	private void drop(Session session, String reason) {
		disconnect(session);
		session.client.dropped(reason);
	}

	/** The server's idle check: drops the users who sent no request for maxIdle milliseconds. */
	public synchronized void dropIdleUsers(long maxIdle) {
		for (Session session : sessions)
			if (session.user != null && System.currentTimeMillis() - session.lastRequest >= maxIdle)
				drop(session, "idle");
	}

	// ---------------------------------------------------------------- events

	private static Map<String, Object> args(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private void fire(ServerUser user, String type, Object... keysAndValues) {
		if (user != null && user.session.user == user)
			user.session.client.deliver(type, args(keysAndValues));
	}

	private void toRoom(ServerRoom room, String type, Object... keysAndValues) {
		for (ServerUser user : room.users)
			fire(user, type, keysAndValues);
	}

	/** To the users following the room's group who are not in the room. */
	private void toGroupOutside(ServerRoom room, String type, Object... keysAndValues) {
		for (Session session : sessions)
			if (session.user != null && session.groups.contains(room.groupId) && !room.users.contains(session.user))
				session.client.deliver(type, args(keysAndValues));
	}

	private void reply(ServerUser user, String cmd, ISFSObject params, ServerRoom room) {
		fire(user, "extensionResponse", "cmd", cmd, "params", params, "sourceRoom", room != null ? room.id : -1);
	}

	private static SFSObject error(int code) {
		SFSObject params = new SFSObject();
		params.putInt("c", code);
		return params;
	}

	private void setRoomVariable(ServerRoom room, String name, Object value) {
		room.vars.put(name, value);
		toRoom(room, "roomVariablesUpdate", "room", room, "changedVars", Arrays.asList(name));
		toGroupOutside(room, "roomVariablesUpdate", "room", room, "changedVars", Arrays.asList(name));
	}

	/** A user's variables changed: the user and everybody sharing a room with them learn it. */
	private void userVariablesChanged(ServerUser user, String... names) {
		List<ServerUser> told = new ArrayList<ServerUser>();
		told.add(user);
		for (ServerRoom room : rooms)
			if (room.users.contains(user))
				for (ServerUser other : room.users)
					if (!told.contains(other))
						told.add(other);
		for (ServerUser other : told)
			fire(other, "userVariablesUpdate", "user", user, "changedVars", Arrays.asList(names));
		buddyChanged(user.account);
	}

	/** Tells the online players who have this account as a buddy. */
	private void buddyChanged(Account account) {
		if (account == null)
			return;
		for (Session session : sessions)
			if (session.user != null && session.user.account != null && session.user.account.buddies.containsKey(account.id))
				fire(session.user, "buddyVariablesUpdate", "buddy", account, "changedVars", Arrays.asList("$n", "$a", "$r", "$o"));
	}

	private void mail(String address, String text) {
		synchronized (mailbox) {
			List<String> box = mailbox.get(address);
			if (box == null)
				mailbox.put(address, box = new ArrayList<String>());
			box.add(text);
		}
	}

	// ---------------------------------------------------------------- requests

	public synchronized void handle(Session session, int requestId, ISFSObject c) {
		ServerUser me = session.user;
		session.lastRequest = System.currentTimeMillis();
		switch (requestId) {
		case BaseRequest.LOGIN:
			login(session, c.getUtfString("u"), c.getUtfString("w"), c.getUtfString("z"), c.getSFSObject("p"));
			return;
		case BaseRequest.EXTENSION:
			if (me != null)
				extension(me, c.getUtfString("c"), c.containsKey("p") ? c.getSFSObject("p") : new SFSObject(), roomById(c.getInt("r")));
			return;
		case BaseRequest.SUBSCRIBE_GROUP: {
			String group = c.getUtfString("g");
			session.groups.add(group);
			List<ServerRoom> added = new ArrayList<ServerRoom>();
			for (ServerRoom room : rooms)
				if (room.groupId.equals(group))
					added.add(room);
			fire(me, "roomGroupSubscribe", "groupId", group, "newRooms", added);
			return;
		}
		case BaseRequest.UNSUBSCRIBE_GROUP:
			session.groups.remove(c.getUtfString("g"));
			fire(me, "roomGroupUnsubscribe", "groupId", c.getUtfString("g"));
			return;
		}
		if (me == null)
			return;
		switch (requestId) {
		case BaseRequest.LOGOUT:
			logout(session);
			session.client.deliver("logout", args("zoneName", session.zone));
			break;
		case BaseRequest.LEAVE_ROOM: {
			ServerRoom room = roomById(c.getInt("r"));
			if (room != null && room.users.contains(me))
				leave(me, room);
			break;
		}
		case BaseRequest.PUBLIC_MESSAGE: {
			ServerRoom room = roomById(c.getInt("r"));
			if (room == null || !room.users.contains(me))
				break;
			String text = c.getUtfString("m");
			room.history.add(new Object[] { me.id, me.vars.get("a"), System.currentTimeMillis(), me.vars.get("n"), text, me.vars.get("r") });
			toRoom(room, "publicMessage", "sender", me, "room", room, "message", text, "data", c.getSFSObject("p"));
			break;
		}
		case BaseRequest.PRIVATE_MESSAGE: {
			Account to = accounts.get(c.getInt("r"));
			privateMessage(me, to, c.getUtfString("m"));
			break;
		}
		case BaseRequest.ADMIN_MESSAGE:
			if (me.account != null && me.account.privilege >= 2)
				adminMessage(me, c.getInt("t"), c.containsKey("g") ? c.getInt("g") : -1, c.getUtfString("m"));
			break;
		case BaseRequest.KICK_USER: {
			Account target = accounts.get(c.getInt("u"));
			if (me.account != null && me.account.privilege >= 2 && target != null && target.user != null)
				drop(target.user.session, "kick");
			break;
		}
		case BaseRequest.ADD_BUDDY:
		case BaseRequest.REMOVE_BUDDY:
		case BaseRequest.BLOCK_BUDDY:
			buddyRequest(me, requestId, c);
			break;
		case BaseRequest.INVITATION_REPLY: {
			Session.InvitationData invitation = invitations.remove(c.getInt("i"));
			if (invitation != null)
				fire(invitation.inviter, "invitationReply", "invitee", me, "reply", c.getInt("r"));
			break;
		}
		default:
			System.out.println("LocalServer: request " + requestId + " is not served by this stand-in");
		}
	}

	private ServerRoom roomById(int id) {
		for (ServerRoom room : rooms)
			if (room.id == id)
				return room;
		return null;
	}

	private ServerRoom roomByName(String name) {
		for (ServerRoom room : rooms)
			if (room.name.equals(name))
				return room;
		return null;
	}

	private void loginError(Session session, short code, Object... params) {
		session.client.deliver("loginError", args("errorCode", code, "errorMessage", SFSErrorCodes.getErrorMessage(code, params)));
	}

	private void login(Session session, String userName, String hash, String zone, ISFSObject params) {
		if (session.user != null) {
			loginError(session, ERR_ALREADY_LOGGED_IN);
			return;
		}
		if (userName == null || userName.isEmpty()) {
			session.user = new ServerUser(-nextGuestId++, null, session);
			session.client.deliver("login", args("user", session.user, "zone", zone, "data", new SFSObject()));
			return;
		}
		if (params != null && params.containsKey("v") && params.getInt("v") < minVersion) {
			loginError(session, ERR_OLD_VERSION);
			return;
		}
		Account account = accountByEmail(userName.trim());
		if (account == null) {
			loginError(session, ERR_NO_ACCOUNT, userName);
			return;
		}
		if (!account.passwordHash.equals(hash)) {
			loginError(session, ERR_PASSWORD, userName);
			return;
		}
		if (account.bannedUntil > System.currentTimeMillis()) {
			loginError(session, ERR_BANNED, userName, "" + (account.bannedUntil - System.currentTimeMillis()));
			return;
		}
		if (account.user != null)
			drop(account.user.session, "kick");
		ServerUser user = new ServerUser(account.id, account, session);
		session.user = user;
		account.user = user;
		SFSObject data = new SFSObject();
		data.putInt("m", account.bestRating);
		data.putInt("g", account.games);
		account.logins++;
		data.putBool("v", params != null && params.containsKey("v") && params.getInt("v") < latestVersion);
		data.putBool("b", false);
		data.putBool("s", false);
		data.putBool("L", account.allowInvites);
		data.putInt("c", account.chatMode);
		data.putInt("p", account.pmMode);
		data.putInt("I", account.inviteMode);
		if (account.deletionTime > 0) {
			account.deletionTime = 0;
			data.putBool("D", true);
		}
		if (!account.deviceVerified) {
			session.nonce = newNonce();
			data.putByteArray("t", session.nonce);
		}
		session.client.deliver("login", args("user", user, "zone", zone, "data", data));
		userVariablesChanged(user, "n", "a", "r");
		for (Object[] message : new ArrayList<Object[]>(account.offlineMessages)) {
			Account from = accounts.get((Integer) message[0]);
			SFSObject pm = new SFSObject();
			fire(user, "privateMessage", "sender", from != null && from.user != null ? from.user : new ServerUser((Integer) message[0], from, session), "message", message[1], "data", pm);
		}
		account.offlineMessages.clear();
	}

	private byte[] newNonce() {
		byte[] nonce = new byte[16];
		for (int i = 0; i < nonce.length; i++)
			nonce[i] = (byte) ('a' + random.nextInt(26));
		return nonce;
	}

	private void logout(Session session) {
		ServerUser user = session.user;
		if (user == null)
			return;
		for (ServerRoom room : rooms)
			if (room.users.contains(user))
				leave(user, room);
		session.user = null;
		if (user.account != null && user.account.user == user) {
			user.account.user = null;
			buddyChanged(user.account);
		}
	}

	private void privateMessage(ServerUser from, Account to, String text) {
		// held back when the sender is on the receiver's stop list (a blocked buddy)
		if (to == null || Boolean.TRUE.equals(to.buddies.get(from.id)))
			return;
		if (to.user == null) {
			to.offlineMessages.add(new Object[] { from.id, text });
			return;
		}
		SFSObject data = new SFSObject();
		fire(to.user, "privateMessage", "sender", from, "message", text, "data", data);
		fire(from, "privateMessage", "sender", from, "message", text, "data", data);
	}

	private void adminMessage(ServerUser from, int mode, int target, String text) {
		List<ServerUser> to = new ArrayList<ServerUser>();
		if (mode == 0 && accounts.get(target) != null && accounts.get(target).user != null)
			to.add(accounts.get(target).user);
		else if (mode == 1 && roomById(target) != null)
			to.addAll(roomById(target).users);
		else if (mode >= 2)
			for (Session session : sessions)
				if (session.user != null)
					to.add(session.user);
		for (ServerUser user : to)
			fire(user, "adminMessage", "sender", from, "message", text);
	}

	private void buddyRequest(ServerUser me, int requestId, ISFSObject c) {
		Account mine = me.account;
		Account buddy;
		try {
			buddy = accounts.get(Integer.parseInt(c.getUtfString("n")));
		} catch (NumberFormatException e) {
			buddy = null;
		}
		if (mine == null || buddy == null || buddy == mine) {
			fire(me, "buddyError", "errorMessage", "No such player: " + c.getUtfString("n"));
			return;
		}
		switch (requestId) {
		case BaseRequest.ADD_BUDDY:
			if (mine.buddies.containsKey(buddy.id)) {
				fire(me, "buddyError", "errorMessage", buddy.nick + " is already in the list");
				return;
			}
			mine.buddies.put(buddy.id, false);
			fire(me, "buddyAdd", "buddy", buddy);
			break;
		case BaseRequest.REMOVE_BUDDY:
			if (mine.buddies.remove(buddy.id) != null)
				fire(me, "buddyRemove", "buddy", buddy);
			break;
		case BaseRequest.BLOCK_BUDDY:
			if (!mine.buddies.containsKey(buddy.id))
				return;
			mine.buddies.put(buddy.id, c.getBool("b"));
			fire(me, "buddyBlock", "buddy", buddy);
			break;
		}
	}

	// ---------------------------------------------------------------- rooms

	private ISFSArray playersVariable(ServerRoom room) {
		SFSArray array = new SFSArray();
		for (ServerUser user : room.players()) {
			SFSObject o = new SFSObject();
			o.putInt("id", user.id);
			o.putUtfString("n", (String) user.vars.get("n"));
			o.putInt("a", (Integer) user.vars.get("a"));
			o.putInt("r", (Integer) user.vars.get("r"));
			array.addSFSObject(o);
		}
		return array;
	}

	private void playersChanged(ServerRoom room) {
		if (room.game)
			setRoomVariable(room, "p", playersVariable(room));
		else if (room.groupId.equals("Rated_Games"))
			setRoomVariable(room, "p", room.users.size());
	}

	private void join(ServerUser user, ServerRoom room, boolean spectator) {
		room.users.add(user);
		room.joined.put(user, System.currentTimeMillis());
		if (spectator)
			room.spectators.add(user);
		fire(user, "roomJoin", "room", room);
		// joining a chat room brings its history: the client counts the join as its first Ext h
		if (room.groupId.equals("Chats"))
			history(user, room, new SFSObject());
		for (ServerUser other : room.users)
			if (other != user)
				fire(other, "userEnterRoom", "user", user, "room", room);
		toGroupOutside(room, "userCountChange", "room", room, "uCount", room.players().size(), "sCount", room.spectators.size());
		playersChanged(room);
		if (room.started)
			sendTable(room, user);
		else if (room.game)
			roomStateChanged(room); // the table waits for Start: its players may start it
		else if (room.groupId.equals("Rated_Games"))
			seatRated(room);
	}

	/**
	 * A rated room with as many waiting players as its rules seat: they join a table of their own
	 * (a game room outside the room lists; they stay in the rated room, as LobbyClient's
	 * onUserExitRoom expects) and are dealt as at a friendly table: room join, seat list, start
	 * packet.
	 */
	private void seatRated(ServerRoom lobby) {
		byte[] rules = ((ISFSObject) lobby.vars.get("u")).getByteArray("u");
		int players = rules[rules.length - 6];
		List<ServerUser> waiting = new ArrayList<ServerUser>();
		for (ServerUser user : lobby.users) {
			boolean playing = false;
			for (ServerRoom room : rooms)
				playing |= room.game && room.users.contains(user);
			// a moderator waits only from the first Play on (admin_play)
			if (!playing && waiting.size() < players && (user.account == null || user.account.privilege < 2 || lobby.ready.contains(user)))
				waiting.add(user);
		}
		if (waiting.size() < players)
			return;
		ServerRoom table = addRoom(lobby.name + " " + nextRoomId, "Rated_Tables", true, players, 0, null);
		table.rules = rules;
		table.seatCount = players;
		table.vars.put("u", lobby.vars.get("u"));
		table.vars.put("s", false);
		table.users.addAll(waiting);
		table.vars.put("p", playersVariable(table));
		for (ServerUser user : waiting)
			fire(user, "roomJoin", "room", table);
		startGame(table);
	}

	private void leave(ServerUser user, ServerRoom room) {
		for (ServerUser other : room.users)
			fire(other, "userExitRoom", "user", user, "room", room);
		room.users.remove(user);
		room.spectators.remove(user);
		room.ready.remove(user);
		// The seat keeps the id of the player who left (LobbyClient.isSeatFree: a seated id no longer
		// in the room is a free seat); the players at the table learn it from packet 1 (seat, reason
		// 0: left), BaseGameTable.onPlayerLeft. Watchers are not told, so they may take the seat.
		int seat = room.seatOf(user);
		if (seat >= 0 && room.started)
			for (ServerUser other : room.players())
				if (room.seatOf(other) >= 0)
					sendGame(room, other, 1, new byte[] { (byte) ((seat - room.seatOf(other) + room.seats.length) % room.seats.length), 0 });
		if (room.game && room.users.isEmpty()) {
			rooms.remove(room);
			for (Session session : sessions)
				if (session.user != null && session.groups.contains(room.groupId))
					fire(session.user, "roomRemove", "room", room);
			return;
		}
		toGroupOutside(room, "userCountChange", "room", room, "uCount", room.players().size(), "sCount", room.spectators.size());
		playersChanged(room);
		if (room.started && room.players().isEmpty())
			endGame(room);
	}

	/**
	 * Ext m: a friendly table with the rules u (seats = their player count), minimum rating r,
	 * watchers allowed o; the creator joins it as a player.
	 */
	private void createTable(ServerUser me, ISFSObject p) {
		String name = p.containsKey("n") ? p.getUtfString("n").trim() : "";
		if (name.isEmpty())
			name = (String) me.vars.get("n");
		String unique = name;
		for (int i = 2; roomByName(unique) != null; i++)
			unique = name + " " + i;
		byte[] rules = p.getByteArray("u");
		int players = rules != null && rules.length >= 6 ? rules[rules.length - 6] : 4;
		String password = p.containsKey("p") ? p.getUtfString("p") : null;
		ServerRoom room = addRoom(unique, "Friendly_Games", true, players, p.getBool("o") ? 20 : 0, password);
		room.rules = rules;
		room.seatCount = players;
		room.vars.put("r", (int) p.getByte("r"));
		SFSObject rulesVariable = new SFSObject();
		rulesVariable.putByteArray("u", room.rules);
		room.vars.put("u", rulesVariable);
		room.vars.put("s", false);
		room.vars.put("p", new SFSArray());
		for (Session session : sessions)
			if (session.user != null && session.groups.contains(room.groupId))
				fire(session.user, "roomAdd", "room", room);
		for (ServerRoom other : rooms)
			if (other != room && other.game && other.users.contains(me))
				leave(me, other);
		join(me, room, false);
	}

	/** Ext j: i is a room id or name, p the password, d true to watch. */
	private void joinRequest(ServerUser me, ISFSObject p) {
		Object target = p.getClass("i");
		ServerRoom room = target instanceof Integer ? roomById((Integer) target) : roomByName(String.valueOf(target));
		if (room == null) {
			reply(me, "j", error(ERR_NO_ROOM), null);
			return;
		}
		if (room.users.contains(me)) {
			fire(me, "roomJoin", "room", room);
			return;
		}
		if (room.password != null && !room.password.isEmpty() && !room.password.equals(p.containsKey("p") ? p.getUtfString("p") : null)) {
			reply(me, "j", error(ERR_ROOM_PASSWORD), null);
			return;
		}
		boolean watch = room.game && (p.containsKey("d") && p.getBool("d") || room.started || room.players().size() >= room.maxUsers);
		if (watch ? room.spectators.size() >= room.maxSpectators : room.users.size() >= room.maxUsers) {
			reply(me, "j", error(ERR_ROOM_FULL), null);
			return;
		}
		if (room.game)
			for (ServerRoom other : rooms)
				if (other != room && other.game && other.users.contains(me))
					leave(me, other);
		join(me, room, watch);
	}

	// ---------------------------------------------------------------- table

	/** Seat ids as the user sees them: the user's own seat first (-1 for an empty seat). */
	private void sendSeats(ServerRoom room, ServerUser user) {
		if (room.seats == null)
			return;
		int n = room.seats.length;
		int own = Math.max(0, room.seatOf(user));
		List<Integer> ids = new ArrayList<Integer>();
		for (int j = 0; j < n; j++) {
			ServerUser seated = room.seats[(own + j) % n];
			ids.add(seated != null ? seated.id : -1);
		}
		SFSObject params = new SFSObject();
		params.putIntArray("d", ids);
		reply(user, "o", params, room);
	}

	private void sendTable(ServerRoom room, ServerUser user) {
		sendSeats(room, user);
		SFSObject params = new SFSObject();
		params.putByteArray("d", statePacket(room, user));
		reply(user, "g", params, room);
	}

	private void roomStateChanged(ServerRoom room) {
		toRoom(room, "extensionResponse", "cmd", "s", "params", new SFSObject(), "sourceRoom", room.id);
	}

	/**
	 * Ext s: the player is ready (the seat asked for is kept when free; at four seats i is the
	 * chosen partner's index in the player list); all ready deals.
	 */
	private void ready(ServerUser me, ServerRoom room, int seat) {
		if (room.started || !room.players().contains(me))
			return;
		room.ready.add(me);
		List<ServerUser> players = room.players();
		if (room.seatCount == 4) {
			// the player swaps with whoever is across from the partner: partners sit at s and s + 2
			int across = (seat + 2) % 4;
			if (seat >= 0 && seat < players.size() && across < players.size() && players.get(seat) != me && players.get(across) != me) {
				Collections.swap(room.users, room.users.indexOf(me), room.users.indexOf(players.get(across)));
				playersChanged(room);
			}
		} else if (seat > 0 && seat < players.size() && players.indexOf(me) != seat) {
			room.users.remove(me);
			room.users.add(Math.min(seat, room.users.size()), me);
			playersChanged(room);
		}
		roomStateChanged(room);
		if (players.size() >= 2 && room.ready.containsAll(players))
			startGame(room);
	}

	private void startGame(ServerRoom room) {
		int n = Math.max(2, room.seatCount);
		room.seats = new ServerUser[n];
		List<ServerUser> players = room.players();
		for (int i = 0; i < n && i < players.size(); i++)
			room.seats[i] = players.get(i);
		room.started = true;
		room.dealer = (room.dealer + 1) % n;
		room.play = new TableGame(room.rules, n);
		deal(room, n);
		setRoomVariable(room, "s", true);
		for (ServerUser user : room.users)
			sendTable(room, user);
	}

	private void endGame(ServerRoom room) {
		room.started = false;
		room.ready.clear();
		room.seats = null;
		setRoomVariable(room, "s", false);
		roomStateChanged(room);
	}

	/**
	 * Deals a shuffled deck (48 cards with the double deck of the rules, else 80; card = rank + 6 *
	 * suit, plus 24 for each further copy) round robin, keeping the kitty when the rules exchange one.
	 */
	private void deal(ServerRoom room, int n) {
		byte[] r = room.rules;
		boolean doubleDeck = r == null || r[0] == 0;
		boolean kittyExchange = r != null && r.length >= 6 && r[r.length - 3] == 0;
		int kittySize = kittyExchange && r.length > 11 ? r[11] : 0;
		int[] deck = new int[doubleDeck ? 48 : 80];
		for (int i = 0; i < deck.length; i++)
			deck[i] = doubleDeck ? i : i + i / 5 + 1; // the single deck of four copies has no nines
		for (int i = deck.length; i > 1; i--) {
			int j = random.nextInt(i);
			int swap = deck[i - 1];
			deck[i - 1] = deck[j];
			deck[j] = swap;
		}
		int handSize = (deck.length - kittySize) / n;
		room.hands = new int[n][handSize];
		for (int p = 0; p < n; p++)
			for (int c = 0; c < handSize; c++)
				room.hands[p][c] = deck[n * c + p];
		room.kitty = Arrays.copyOfRange(deck, deck.length - kittySize, deck.length);
		room.acks.clear();
		room.play.newDeal(room.dealer);
	}

	/**
	 * Packet type 0 (the game state as SoldanorRound.readState reads it) for one user, the seats
	 * counted from the user's own: the deal as the server holds it (TableGame), the game and trick
	 * scores, the bids, each seat's card on the table and its melds once shown, and the tricks
	 * played. A seated player gets its own hand only (the others are unknown, -1), a watcher none.
	 */
	private byte[] statePacket(ServerRoom room, ServerUser user) {
		int n = room.seats.length;
		int own = Math.max(0, room.seatOf(user));
		boolean watching = room.seatOf(user) < 0;
		TableGame game = room.play;
		boolean kittyExchange = game.kittyExchange && room.kitty.length > 0;
		int seatScores = n == 4 ? 2 : n;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(0); // packet type: state
			out.writeByte(game.state);
			out.writeByte((game.current - own + n) % n);
			out.writeByte((game.leader - own + n) % n);
			out.writeByte((room.dealer - own + n) % n);
			out.writeByte(game.trump);
			if (game.trump >= 0 || kittyExchange) {
				// the declarer, or while bidding the dealer, who holds the bid so far (the client scores a seat: no -1)
				int declarer = ((game.declarer >= 0 ? game.declarer : room.dealer) - own + n) % n;
				out.writeByte(declarer);
				if (!watching && (game.trump >= 0 || game.state != 6) && (declarer == 0 || !kittyExchange && declarer % 2 == 0 && n == 4)) {
					// the slots of the cards set aside, or passed (not kept here: -1), and the exchange done
					int aside = kittyExchange ? room.kitty.length : game.cardsPassed;
					out.writeByte(aside);
					for (int i = 0; i < aside; i++)
						out.writeByte(i < game.setAside.length ? game.setAside[i] : -1);
					out.writeByte(0);
					out.writeByte(0);
				} else if (kittyExchange)
					out.writeByte(game.state == 6 || game.state == 10 ? 1 : 0); // 0: the kitty has been exchanged
			}
			for (int k = 0; k < seatScores * 2; k++)
				out.writeShort(k < seatScores ? game.scores[game.team((own + k) % n)] : game.trickPoints[game.team((own + k) % n)]);
			for (int k = 0; k < n; k++) {
				int seat = (own + k) % n;
				out.writeShort(game.bids[seat]);
				out.writeShort(game.meldPoints[seat]);
				out.writeByte(game.trick[seat]);
				if (k == 0 && !watching) {
					out.writeByte(room.hands[seat].length);
					for (int card : room.hands[seat])
						out.writeByte(card);
				} else
					out.writeByte(-1); // a hand not known to this user
				if (game.shown == null)
					out.writeByte(-1); // no melds yet
				else {
					out.writeByte(24);
					for (int c = 0; c < 24; c++)
						out.writeByte(game.shown[seat][c]);
				}
			}
			out.writeByte(game.history.size());
			for (int[] trick : game.history) {
				for (int k = 0; k < n; k++)
					out.writeByte(trick[(own + k) % n]);
				out.writeByte((trick[4] - own + n) % n); // the winner
				out.writeByte((trick[5] - own + n) % n); // the leader
			}
			if (!watching) {
				out.writeByte(game.bidHistory.size());
				for (int[] bid : game.bidHistory) {
					out.writeByte((bid[0] - own + n) % n);
					out.writeShort(bid[1]);
				}
			}
			out.writeByte(1); // not aborted
			if (game.maxSets > 0) {
				out.writeByte(seatScores);
				for (int k = 0; k < seatScores; k++)
					out.writeByte(game.failures[game.team((own + k) % n)]);
			}
			if (!watching) {
				out.writeByte(15);
				out.writeByte(0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Ext g: a player's packet goes to everybody else in the room. Card (10), passed cards (11)
	 * and bid (12) packets get the sender's seat, counted from the receiver's, after the type byte. A
	 * 0 asks for the state again; 3 (leave) ends the player's part in the game; 15 acknowledges the
	 * end of a deal and goes to the server only. The server keeps the deal (tableMove).
	 */
	private void gamePacket(ServerUser me, ServerRoom room, byte[] d) {
		if (d == null || d.length == 0 || !room.started)
			return;
		if (d[0] == 0) {
			sendTable(room, me);
			return;
		}
		int seat = room.seatOf(me);
		if (seat < 0)
			return;
		if (d[0] == 15) {
			dealAcknowledged(me, room);
			return;
		}
		int n = room.seats.length;
		for (ServerUser other : room.users) {
			if (other == me)
				continue;
			byte[] packet = d;
			if (d[0] == 10 || d[0] == 11 || d[0] == 12) {
				int otherSeat = Math.max(0, room.seatOf(other));
				packet = new byte[d.length + 1];
				packet[0] = d[0];
				packet[1] = (byte) ((seat - otherSeat + n) % n);
				System.arraycopy(d, 1, packet, 2, d.length - 1);
			}
			SFSObject params = new SFSObject();
			params.putByteArray("d", packet);
			reply(other, "g", params, room);
		}
		tableMove(room, seat, d);
		if (d[0] == 3) {
			room.ready.remove(me);
			boolean anyoneReady = false;
			for (ServerUser seated : room.seats)
				anyoneReady |= seated != null && room.ready.contains(seated);
			if (!anyoneReady)
				endGame(room);
		}
	}

	/** Sends one user a game packet of the type given and the bytes after it. */
	private void sendGame(ServerRoom room, ServerUser user, int type, byte[] body) {
		byte[] packet = new byte[body.length + 1];
		packet[0] = (byte) type;
		System.arraycopy(body, 0, packet, 1, body.length);
		SFSObject params = new SFSObject();
		params.putByteArray("d", packet);
		reply(user, "g", params, room);
	}

	/**
	 * The server's part in a deal, from the players' packets: the kitty goes to the declarer once
	 * the bidding is won (packet 11 as SoldanorRound.readDiscard reads it); discarded and passed
	 * cards leave the hands; once the trump is chosen and the hands are settled, every user gets
	 * the melds of all seats (packet 14, SoldanorRound.readHands); a declarer's surrender (5)
	 * before the first card reaches the others as 15 (handleAckMessage); cards make the tricks.
	 */
	private void tableMove(ServerRoom room, int seat, byte[] d) {
		TableGame game = room.play;
		int n = room.seats.length;
		switch (d[0]) {
		case 12: {
			int declarer = d.length >= 3 ? game.bid(seat, (short) ((d[1] << 8) | (d[2] & 255))) : -1;
			if (game.state == 17)
				nextDeal(room); // everybody passed
			else if (declarer >= 0 && game.kittyExchange && room.kitty.length > 0) {
				byte[] kitty = new byte[room.kitty.length + 2];
				kitty[1] = (byte) room.kitty.length;
				for (int i = 0; i < room.kitty.length; i++) {
					kitty[i + 2] = (byte) room.kitty[i];
					room.hands[game.declarer] = Arrays.copyOf(room.hands[game.declarer], room.hands[game.declarer].length + 1);
					room.hands[game.declarer][room.hands[game.declarer].length - 1] = room.kitty[i];
				}
				if (room.users.contains(room.seats[game.declarer]))
					sendGame(room, room.seats[game.declarer], 11, kitty);
			}
			break;
		}
		case 11: {
			int[] cards = new int[d.length > 1 ? Math.max(0, d[1]) : 0];
			for (int i = 0; i < cards.length && i + 2 < d.length; i++)
				cards[i] = d[i + 2];
			room.hands[seat] = TableGame.without(room.hands[seat], cards);
			if (game.kittyExchange)
				game.setAside = cards;
			else {
				int partner = (seat + 2) % n;
				for (int card : cards) {
					room.hands[partner] = Arrays.copyOf(room.hands[partner], room.hands[partner].length + 1);
					room.hands[partner][room.hands[partner].length - 1] = card;
				}
				if (++game.passes == 2)
					sendMelds(room);
			}
			break;
		}
		case 13:
			game.trump = d[1];
			if (game.kittyExchange || game.cardsPassed == 0)
				sendMelds(room);
			break;
		case 10:
			game.play(seat, d[1], room.hands);
			break;
		case 5:
			if (seat == game.declarer && game.shown != null && game.tricks == 0 && game.trick[seat] < 0)
				for (ServerUser other : room.users)
					if (other != room.seats[seat])
						sendGame(room, other, 15, new byte[] { (byte) ((seat - Math.max(0, room.seatOf(other)) + n) % n) });
			break;
		}
	}

	private void sendMelds(ServerRoom room) {
		room.play.meld(room.hands);
		int n = room.seats.length;
		for (ServerUser user : room.users) {
			int own = Math.max(0, room.seatOf(user));
			byte[] body = new byte[25 * n];
			for (int k = 0; k < n; k++) {
				body[25 * k] = 24;
				for (int c = 0; c < 24; c++)
					body[25 * k + 1 + c] = (byte) room.play.shown[(own + k) % n][c];
			}
			sendGame(room, user, 14, body);
		}
	}

	/** Packet 15: once every player at the table has acknowledged the deal's end, it is scored and the next one dealt. */
	private void dealAcknowledged(ServerUser me, ServerRoom room) {
		room.acks.add(me);
		for (ServerUser seated : room.seats)
			if (seated != null && room.users.contains(seated) && !room.acks.contains(seated))
				return;
		room.play.endDeal();
		nextDeal(room);
	}

	/** The dealer moves on and everybody at the table is dealt the next hand. */
	private void nextDeal(ServerRoom room) {
		room.dealer = (room.dealer + 1) % room.seats.length;
		deal(room, room.seats.length);
		for (ServerUser user : room.users)
			sendTable(room, user);
	}

	// ---------------------------------------------------------------- extension commands

	private void extension(ServerUser me, String cmd, ISFSObject p, ServerRoom room) {
		Account mine = me.account;
		SFSObject out = new SFSObject();
		switch (cmd) {
		case "r":
			register(me, p);
			return;
		case "R":
			recover(me, p.getUtfString("e"));
			return;
		case "D":
			deleteAccount(me, p);
			return;
		case "admin_play":
			if (mine != null && mine.privilege >= 2 && room != null && room.groupId.equals("Rated_Games")) {
				room.ready.add(me);
				seatRated(room);
			}
			return;
		case "N":
			me.session.nonce = newNonce();
			out.putByteArray("d", me.session.nonce);
			reply(me, "N", out, null);
			return;
		case "E": {
			boolean passed = me.session.nonce != null && p.getUtfString("d") != null && !p.getUtfString("d").isEmpty();
			me.session.nonce = null;
			if (mine != null)
				mine.deviceVerified = passed;
			out.putBool("d", passed);
			if (mine != null) {
				out.putInt("c", mine.chatMode);
				out.putInt("p", mine.pmMode);
			}
			if (!passed)
				out.putUtfString("e", "Device check failed");
			reply(me, "F", out, null);
			return;
		}
		case "j":
			joinRequest(me, p);
			return;
		case "h":
			history(me, room, p);
			return;
		case "l":
			leaderboard(me, p);
			return;
		case "f":
			find(me, p);
			return;
		case "P":
			privateMessage(me, accounts.get(p.getInt("i")), p.getUtfString("d"));
			return;
		case "i": {
			Account invited = accounts.get(p.getInt("i"));
			ServerRoom table = roomById(p.getInt("d"));
			// whether to take invitations is the invitee's own choice (inviteMode); L only loads photos
			if (invited == null || invited.user == null || table == null)
				return;
			SFSObject params = new SFSObject();
			params.putInt("i", table.id);
			if (table.password != null)
				params.putUtfString("p", table.password);
			Session.InvitationData invitation = new Session.InvitationData(nextInvitationId++, me, params);
			invitations.put(invitation.id, invitation);
			fire(invited.user, "invitation", "invitation", invitation);
			return;
		}
		case "A": {
			Account owner = accounts.get(p.getInt("i"));
			out.putInt("i", p.getInt("i"));
			out.putByteArray("d", owner != null && !owner.photoBlocked ? owner.photo : null);
			reply(me, "A", out, null);
			return;
		}
		}
		if (mine != null && cmd.startsWith("admin_")) {
			if (mine.privilege >= 2)
				admin(me, cmd, p);
		} else if (mine != null)
			accountCommand(me, mine, cmd, p, room);
	}

	/** Moderation commands (moderators and administrators only). */
	private void admin(ServerUser me, String cmd, ISFSObject p) {
		Account target = p.containsKey("i") ? accounts.get(p.getInt("i")) : null;
		ServerRoom table = p.containsKey("i") ? roomById(p.getInt("i")) : null;
		if (cmd.equals("admin_change_table_name") && table != null && table.game) {
			// the table's chosen name is removed: its players and the lobby see it named by its number
			table.name = "" + table.id;
			toRoom(table, "roomNameChange", "room", table);
			toGroupOutside(table, "roomNameChange", "room", table);
		}
		if (target == null)
			return;
		SFSObject out = new SFSObject();
		switch (cmd) {
		case "admin_ban":
			target.bannedUntil = System.currentTimeMillis() + p.getLong("t"); // s: from all games, not a longer ban
			if (target.user != null)
				drop(target.user.session, "ban");
			break;
		case "admin_lift_ban":
			target.bannedUntil = 0;
			break;
		case "admin_check_ban":
			// answered only for a banned player: the client shows any answer as a ban
			if (target.bannedUntil <= System.currentTimeMillis())
				break;
			out.putInt("i", target.id);
			out.putLong("t", target.bannedUntil - System.currentTimeMillis());
			if (target.banReason != null)
				out.putUtfString("n", target.banReason);
			reply(me, cmd, out, null);
			break;
		case "admin_delete_account":
			if (target.user != null)
				drop(target.user.session, "kick");
			accounts.remove(target.id);
			break;
		case "admin_remove_avatar":
			if (target.photo != null)
				target.removedPhoto = target.photo;
			target.photo = null;
			target.photoBlocked = true;
			target.avatar = 0;
			if (target.user != null) {
				target.user.vars.put("a", 0);
				userVariablesChanged(target.user, "a");
			}
			break;
		case "admin_allow_avatar":
			target.photoBlocked = false;
			break;
		case "admin_show_removed_avatar":
			if (target.removedPhoto != null)
				out.putByteArray("d", target.removedPhoto);
			reply(me, cmd, out, null);
			break;
		case "admin_send_message":
			if (target.user != null)
				fire(target.user, "adminMessage", "sender", me, "message", p.getUtfString("d"));
			break;
		case "admin_change_name":
			// the nickname is removed: the player is named by the player id (the user name) instead
			target.nick = "" + target.id;
			if (target.user != null) {
				target.user.vars.put("n", target.nick);
				userVariablesChanged(target.user, "n");
			} else
				buddyChanged(target);
			break;
		case "admin_find_players_in_game": {
			// the players of the game the player sits in now (no earlier games are kept); its start
			// is not kept either (t 0 shows as unknown), idle since the player's last request
			List<Account> found = new ArrayList<Account>();
			for (ServerRoom room : rooms)
				if (room.started && target.user != null && room.seatOf(target.user) >= 0)
					for (ServerUser seated : room.seats)
						if (seated != null && seated.account != null)
							found.add(seated.account);
			if (!found.isEmpty()) {
				out = playerList(me, found);
				out.putLong("t", 0);
				out.putLong("i", target.user.session.lastRequest);
			}
			reply(me, cmd, out, null);
			break;
		}
		}
	}

	private void accountCommand(ServerUser me, Account mine, String cmd, ISFSObject p, ServerRoom room) {
		SFSObject out = new SFSObject();
		boolean inRoom = room != null && room.users.contains(me);
		switch (cmd) {
		case "m":
			createTable(me, p);
			return;
		case "n": {
			String nick = p.getUtfString("d") != null ? p.getUtfString("d").trim() : "";
			if (nick.isEmpty())
				return;
			mine.nick = nick;
			me.vars.put("n", nick);
			userVariablesChanged(me, "n");
			return;
		}
		case "p":
			if (!mine.passwordHash.equals(p.getUtfString("p"))) {
				reply(me, "p", error(ERR_PASSWORD), null);
				return;
			}
			mine.passwordHash = p.getUtfString("d");
			reply(me, "p", out, null);
			return;
		case "a": {
			if (!(p.getClass("a") instanceof byte[]))
				return;
			mine.photo = p.getByteArray("a");
			mine.photoBlocked = false;
			mine.avatar = -1;
			me.vars.put("a", -1);
			out.putInt("i", mine.id);
			reply(me, "a", out, null);
			userVariablesChanged(me, "a");
			return;
		}
		case "O":
			mine.onlineState = p.getBool("d") ? 0 : -1;
			buddyChanged(mine);
			return;
		case "C":
			mine.chatMode = p.getInt("d");
			return;
		case "I":
			mine.inviteMode = p.getInt("d");
			return;
		case "L":
			mine.allowInvites = p.getBool("d");
			return;
		case "c":
			if (p.getBool("d"))
				mine.complaints.add(p.getInt("i"));
			else
				mine.complaints.remove(p.getInt("i"));
			return;
		case "M":
			if (!inRoom) {
				mine.pmMode = p.getInt("d");
				return;
			}
			Account target = accounts.get(p.getInt("i"));
			if (target != null && target.user != null && room.users.contains(target.user)) {
				out.putBool("d", p.getBool("d"));
				reply(target.user, "M", out, room);
			}
			return;
		}
		if (!inRoom)
			return;
		switch (cmd) {
		case "s":
			ready(me, room, p.getInt("i"));
			break;
		case "S":
			takeSeat(me, room, p.getInt("i"));
			break;
		case "g":
			gamePacket(me, room, p.getByteArray("d"));
			break;
		case "o":
			if (room.started)
				sendTable(room, me);
			break;
		case "T":
			break; // ready after the deal; the voice flag needs no answer
		case "v":
		case "t": {
			out.putInt("i", me.id);
			if (cmd.equals("t"))
				out.putByte("d", p.getByte("d"));
			else {
				if (p.containsKey("d"))
					out.putByteArray("d", p.getByteArray("d"));
				out.putInt("t", p.getInt("t"));
			}
			for (ServerUser other : room.users)
				if (cmd.equals("t") || other != me)
					reply(other, cmd, out, room);
			break;
		}
		case "G": {
			List<Integer> below = new ArrayList<Integer>();
			for (ServerUser other : room.users)
				if (other != me && (Integer) other.vars.get("r") < p.getInt("d") * 100)
					below.add(other.id);
			out.putIntArray("i", below);
			reply(me, "G", out, room);
			break;
		}
		}
	}

	/** Ext S: a spectator takes the free seat i (or becomes a player before the deal). */
	private void takeSeat(ServerUser me, ServerRoom room, int seat) {
		if (!room.spectators.contains(me))
			return;
		if (room.started) {
			if (seat < 0 || seat >= room.seats.length || room.seats[seat] != null && room.users.contains(room.seats[seat]))
				return;
			room.seats[seat] = me;
			room.spectators.remove(me);
			room.ready.add(me);
			for (ServerUser user : room.users)
				sendSeats(room, user);
			sendTable(room, me);
		} else if (room.players().size() < room.maxUsers)
			room.spectators.remove(me);
		playersChanged(room);
		roomStateChanged(room);
	}

	private void register(ServerUser me, ISFSObject p) {
		String email = p.getUtfString("e").trim().toLowerCase();
		if (accountByEmail(email) != null) {
			SFSObject out = error(ERR_EMAIL_TAKEN);
			out.putUtfString("d", email + " is already registered");
			reply(me, "r", out, null);
			return;
		}
		Account account = new Account(nextAccountId++, email, p.getUtfString("n"), p.getUtfString("p"));
		accounts.put(account.id, account);
		reply(me, "r", new SFSObject(), null);
	}

	private void recover(ServerUser me, String email) {
		Account account = email != null ? accountByEmail(email) : null;
		if (account == null) {
			reply(me, "R", error(ERR_NO_ACCOUNT), null);
			return;
		}
		String password = Integer.toString(100000 + random.nextInt(900000));
		account.passwordHash = welvedor.client.util.PasswordUtil.MD5Password(password);
		mail(account.email, "Your new password: " + password);
		reply(me, "R", new SFSObject(), null);
	}

	/** Ext D: without a code mails one; with the right code marks the account for deletion. */
	private void deleteAccount(ServerUser me, ISFSObject p) {
		Account account = accountByEmail(p.getUtfString("e"));
		SFSObject out = new SFSObject();
		if (account == null) {
			reply(me, "D", error(ERR_NO_ACCOUNT), null);
			return;
		}
		if (!p.containsKey("p")) {
			account.deleteCode = Integer.toString(1000 + random.nextInt(9000));
			mail(account.email, "Code to delete your account: " + account.deleteCode);
			reply(me, "D", out, null);
			return;
		}
		if (account.deleteAttempts >= 5) {
			out = error(ERR_DELETE_ATTEMPTS);
			out.putLong("t", 60L * 60 * 1000);
			reply(me, "D", out, null);
			return;
		}
		if (account.deleteCode == null || !account.deleteCode.equals(p.getUtfString("p"))) {
			account.deleteAttempts++;
			reply(me, "D", error(ERR_WRONG_CODE), null);
			return;
		}
		account.deleteCode = null;
		account.deleteAttempts = 0;
		account.deletionTime = System.currentTimeMillis() + DELETION_DELAY;
		out.putLong("t", DELETION_DELAY);
		reply(me, "D", out, null);
	}

	/**
	 * Ext h: the room's messages before time d, or only those of player i. Without d (the join) all;
	 * d = 0 (the client has had no history of the room yet) those before the player joined it, since
	 * the later ones reached the player live. All of them come in one answer, so a request with d that
	 * finds none gets no answer (an empty one would only make the chat list ask again).
	 */
	private void history(ServerUser me, ServerRoom room, ISFSObject p) {
		if (room == null)
			return;
		long before = p.containsKey("d") ? p.getLong("d") : 0;
		if (before == 0 && p.containsKey("d") && room.joined.containsKey(me))
			before = room.joined.get(me);
		int only = p.containsKey("i") ? p.getInt("i") : 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			List<Object[]> chosen = new ArrayList<Object[]>();
			for (Object[] m : room.history)
				if ((before == 0 || (Long) m[2] < before) && (only == 0 || (Integer) m[0] == only))
					chosen.add(m);
			if (chosen.isEmpty() && only == 0 && p.containsKey("d"))
				return;
			out.writeLong(only != 0 ? 0 : chosen.isEmpty() ? before : (Long) chosen.get(0)[2]);
			for (Object[] m : chosen) {
				out.writeInt((Integer) m[0]);
				out.writeByte((Integer) m[1]);
				out.writeShort((Integer) m[5]);
				out.writeLong((Long) m[2]);
				out.writeUTF((String) m[3]);
				out.writeUTF((String) m[4]);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		SFSObject params = new SFSObject();
		params.putByteArray("d", bytes.toByteArray());
		reply(me, "h", params, room);
	}

	private List<Account> ranking() {
		List<Account> list = new ArrayList<Account>(accounts.values());
		Collections.sort(list, (a, b) -> a.rating != b.rating ? b.rating - a.rating : a.id - b.id);
		return list;
	}

	/** Ext l: s entries of the ranking from position i (from the start when absent). */
	private void leaderboard(ServerUser me, ISFSObject p) {
		List<Account> ranking = ranking();
		int start = p.containsKey("i") ? Math.max(0, p.getInt("i")) : 0;
		int count = Math.max(0, Math.min(p.getInt("s"), ranking.size() - start));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Account account : ranking.subList(start, start + count)) {
				out.writeInt(account.id);
				out.writeByte(account.avatar);
				out.writeShort(account.rating);
				out.writeUTF(account.nick);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		SFSObject params = new SFSObject();
		if (me.account != null)
			params.putInt("p", ranking.indexOf(me.account));
		params.putInt("s", count);
		params.putInt("i", start);
		params.putLong("t", System.currentTimeMillis());
		params.putByteArray("d", bytes.toByteArray());
		reply(me, "l", params, null);
	}

	/** Ext f: players by nickname part (n), e-mail (e) or id (i / id). */
	private void find(ServerUser me, ISFSObject p) {
		List<Account> found = new ArrayList<Account>();
		for (Account account : accounts.values()) {
			if (p.containsKey("n") && account.nick.toLowerCase().contains(p.getUtfString("n").toLowerCase())
					|| p.containsKey("e") && account.email.equalsIgnoreCase(p.getUtfString("e"))
					|| p.containsKey("i") && account.id == p.getInt("i")
					|| p.containsKey("id") && account.id == p.getInt("id"))
				found.add(account);
		}
		reply(me, "f", playerList(me, found), null);
	}

	/** Players in the form the client's search result reads (e-mail addresses for moderators only). */
	private SFSObject playerList(ServerUser me, List<Account> found) {
		boolean admin = me.account != null && me.account.privilege >= 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Account account : found) {
				out.writeInt(account.id);
				out.writeByte(account.avatar);
				out.writeShort(account.rating);
				out.writeUTF(account.nick);
				out.writeUTF(admin ? account.email : "");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		SFSObject params = new SFSObject();
		params.putInt("s", found.size());
		params.putByteArray("d", bytes.toByteArray());
		return params;
	}
}
