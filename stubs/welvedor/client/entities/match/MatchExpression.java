// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a room search
// condition (variable, operator, value). Only the form sent to the server is needed here.
package welvedor.client.entities.match;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;

public class MatchExpression {
	private final String varName;
	private final String condition;
	private final Object value;

	public MatchExpression(String varName, String condition, Object value) {
		this.varName = varName;
		this.condition = condition;
		this.value = value;
	}

	/** [name, condition, value as text]. */
	public ISFSArray toSFSArray() {
		SFSArray array = new SFSArray();
		array.addUtfString(varName);
		array.addUtfString(condition);
		array.addUtfString(String.valueOf(value));
		return array;
	}
}
