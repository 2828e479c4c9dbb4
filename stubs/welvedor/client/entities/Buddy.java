// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): an entry of
// the own buddy list, read live from the server stand-in's accounts. Its name is the player id;
// the variables $n, $a, $r, $o give nickname, avatar, rating and online state (-1 hidden).
package welvedor.client.entities;

import welvedor.server.Account;

public class Buddy {
	private final Account owner;
	public final Account account;

	public Buddy(Account owner, Account account) {
		this.owner = owner;
		this.account = account;
	}

	public int getId() {
		return account.id;
	}

	public String getName() {
		return "" + account.id;
	}

	public boolean isBlocked() {
		return Boolean.TRUE.equals(owner.buddies.get(account.id));
	}

	public boolean containsVariable(String name) {
		return account.buddyVariable(name) != null;
	}

	public Variable getVariable(String name) {
		Object value = account.buddyVariable(name);
		return value != null ? new Variable(name, value) : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Buddy && ((Buddy) o).account == account;
	}

	@Override
	public int hashCode() {
		return account.id;
	}
}
