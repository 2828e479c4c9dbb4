// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): one named
// room, user or buddy variable as the client sees it.
package welvedor.client.entities;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;

public class Variable {
	private final String name;
	private final Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Boolean getBoolValue() {
		return (Boolean) value;
	}

	public Integer getIntValue() {
		return value == null ? null : ((Number) value).intValue();
	}

	public String getStringValue() {
		return (String) value;
	}

	public ISFSObject getSFSObjectValue() {
		return (ISFSObject) value;
	}

	public ISFSArray getSFSArrayValue() {
		return (ISFSArray) value;
	}
}
