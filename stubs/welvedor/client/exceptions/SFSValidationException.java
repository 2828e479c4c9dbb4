// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): thrown by a
// request's validate with the list of problems found.
package welvedor.client.exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.smartfoxserver.v2.exceptions.SFSException;

public class SFSValidationException extends SFSException {
	private final List<String> errors;

	public SFSValidationException(String message, List<String> errors) {
		super(message + ": " + errors);
		this.errors = errors != null ? errors : new ArrayList<String>();
	}

	public Collection<String> getErrors() {
		return errors;
	}
}
