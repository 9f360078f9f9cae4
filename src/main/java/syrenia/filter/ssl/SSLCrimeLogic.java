package syrenia.filter.ssl;

import java.security.SecureRandom;

import syrenia.filter.RequestInterface;

/**
 * CRIME defense: secure responses get a header and a cookie of random length and content, so the
 * size of compressed secrets in the same stream gives nothing away.
 */
public class SSLCrimeLogic {
	private static final String PADDING_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int MAX_PADDING = 64;
	private static final SecureRandom random = new SecureRandom();

	private final boolean enabled;
	private final String headerName;
	private final String cookieName;

	private SSLCrimeLogic(Builder builder) {
		enabled = builder.enabled == null || Boolean.parseBoolean(builder.enabled);
		headerName = builder.headerName == null ? "X-Crime-Defense" : builder.headerName;
		cookieName = builder.cookieName == null ? "CRIME" : builder.cookieName;
	}

	/**
	 * @return true when the defense is enabled and the request is secure
	 */
	public boolean filter(RequestInterface request) throws SSLCrimeException {
		return enabled && request.isSecure();
	}

	public String getHeaderName() {
		return headerName;
	}

	public String getCookieName() {
		return cookieName;
	}

	public String getHeaderValue() {
		return padding();
	}

	public String getCookieValue() {
		return padding();
	}

	/** 1 to 64 random letters and digits, fresh on every call. */
	private static String padding() {
		char[] chars = new char[1 + random.nextInt(MAX_PADDING)];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = PADDING_CHARS.charAt(random.nextInt(PADDING_CHARS.length()));
		}
		return new String(chars);
	}

	/**
	 * Settings from init parameter strings; null keeps the default.
	 */
	public static class Builder {
		private String enabled;
		private String headerName;
		private String cookieName;

		public void setEnabled(String enabled) {
			this.enabled = enabled;
		}

		public void setHeaderName(String headerName) {
			this.headerName = headerName;
		}

		public void setCookieName(String cookieName) {
			this.cookieName = cookieName;
		}

		public SSLCrimeLogic build() {
			return new SSLCrimeLogic(this);
		}
	}
}
