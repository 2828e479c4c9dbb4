// Stand-in for the game server (not rebuilt): one registered player account kept in memory by
// LocalServer.
package welvedor.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Account {
	public final int id;
	public String email;
	public String nick;
	public String passwordHash;
	/** Avatar picture 0..35, or -1 for an uploaded photo. */
	public int avatar;
	/** Rating in hundredths. */
	public int rating;
	public int bestRating;
	public int games;
	public int logins;
	/** 0 player, 2 moderator, 3 administrator. */
	public int privilege;
	/** Buddy player id to blocked flag. */
	public final Map<Integer, Boolean> buddies = Collections.synchronizedMap(new LinkedHashMap<Integer, Boolean>());
	/** Buddy variable $o: 0 shown online, -1 hidden (Ext O). */
	public int onlineState;
	public int chatMode, pmMode, inviteMode;
	public boolean allowInvites = true;
	public boolean deviceVerified;
	public byte[] photo, removedPhoto;
	public boolean photoBlocked;
	public long bannedUntil;
	public String banReason;
	public String deleteCode;
	public int deleteAttempts;
	public long deletionTime;
	public final Set<Integer> complaints = new CopyOnWriteArraySet<Integer>();
	/** Private messages received while offline: {sender id, text}. */
	public final List<Object[]> offlineMessages = Collections.synchronizedList(new ArrayList<Object[]>());
	/** The logged-in user of this account, or null. */
	public volatile ServerUser user;

	Account(int id, String email, String nick, String passwordHash) {
		this.id = id;
		this.email = email;
		this.nick = nick;
		this.passwordHash = passwordHash;
	}

	/** The variables others see on this player in their buddy list. */
	public Object buddyVariable(String name) {
		switch (name) {
		case "$n":
			return nick;
		case "$a":
			return avatar;
		case "$r":
			return rating;
		case "$o":
			return user != null ? onlineState : null;
		}
		return null;
	}
}
