// Stand-in for the SmartFoxServer 2X data API (not on Maven Central): the checked exception a
// request's execute may throw.
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
	public SFSException() {
	}

	public SFSException(String message) {
		super(message);
	}
}
