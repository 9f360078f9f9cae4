// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when a client app id is denied or not allowed. */
public class YCAUnauthorizedAppIdException extends YCAException {
	private final String clientAppId;

	public YCAUnauthorizedAppIdException(String clientAppId) {
		super("app id not authorized: " + clientAppId);
		this.clientAppId = clientAppId;
	}

	public String getClientAppId() {
		return clientAppId;
	}
}
