// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): an event
// type with its named arguments (room, user, errorCode, params ...).
package welvedor.client.core;

import java.util.HashMap;
import java.util.Map;

public class BaseEvent {
	private final String type;
	private final Map<String, Object> arguments;

	public BaseEvent(String type, Map<String, Object> arguments) {
		this.type = type;
		this.arguments = arguments != null ? arguments : new HashMap<String, Object>();
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return type + arguments;
	}
}
