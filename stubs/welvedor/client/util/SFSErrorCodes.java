// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): the texts of
// the server's error codes. Each text is a format filled with the error's parameters.
package welvedor.client.util;

import java.util.HashMap;
import java.util.Map;

public class SFSErrorCodes {
	private static final Map<Short, String> messages = new HashMap<Short, String>();

	public static void setErrorMessage(short code, String message) {
		synchronized (messages) {
			messages.put(code, message);
		}
	}

	public static String getErrorMessage(short code, Object[] params) {
		String message;
		synchronized (messages) {
			message = messages.get(code);
		}
		if (message == null)
			return "Error " + code;
		try {
			return String.format(message, params != null ? params : new Object[0]);
		} catch (RuntimeException e) {
			return message;
		}
	}
}
