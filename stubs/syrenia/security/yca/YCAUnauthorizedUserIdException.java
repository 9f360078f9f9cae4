// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when the user id of a certificate is denied or not allowed. */
public class YCAUnauthorizedUserIdException extends YCAException {
	private final String clientAppId;
	private final String userId;

	public YCAUnauthorizedUserIdException(String clientAppId, String userId) {
		super("user id not authorized: " + userId + " (app id " + clientAppId + ")");
		this.clientAppId = clientAppId;
		this.userId = userId;
	}

	public String getClientAppId() {
		return clientAppId;
	}

	public String getUserId() {
		return userId;
	}
}
