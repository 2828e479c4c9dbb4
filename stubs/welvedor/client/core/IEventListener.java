// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): receives the
// events a SmartFox client dispatches.
package welvedor.client.core;

public interface IEventListener {
	void dispatch(BaseEvent event) throws Exception;
}
