// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): settings of an MMO
// room.
package welvedor.client.requests.mmo;

import welvedor.client.requests.RoomSettings;

public class MMORoomSettings extends RoomSettings {
	public MMORoomSettings(String name) {
		super(name);
	}
}
