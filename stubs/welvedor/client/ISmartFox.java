// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): what a
// request may ask of the client while it is built.
package welvedor.client;

import welvedor.client.entities.User;

public interface ISmartFox {
	User getMySelf();
}
