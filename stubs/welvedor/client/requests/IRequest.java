// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): a request the
// client sends; its content travels to the in-process server stand-in (welvedor.server).
package welvedor.client.requests;

import com.smartfoxserver.v2.exceptions.SFSException;

import welvedor.client.ISmartFox;
import welvedor.client.exceptions.SFSValidationException;

public interface IRequest {
	int getId();
	void validate(ISmartFox sfs) throws SFSValidationException;
	void execute(ISmartFox sfs) throws SFSException;
	BaseRequest.Message getMessage();
}
