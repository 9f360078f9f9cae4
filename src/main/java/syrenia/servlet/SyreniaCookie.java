/*
 * Builds servlet cookies that also satisfy CookieWrapper, so an existing plain Cookie can be
 * copied by wrap into one the response treatments accept.
 */
package syrenia.servlet;

import javax.servlet.http.Cookie;

import syrenia.filter.CookieWrapper;

/**
 * A servlet cookie that the response treatments can take as a {@link CookieWrapper}.
 */
public class SyreniaCookie extends Cookie implements CookieWrapper {
	private static final long serialVersionUID = 1L;

	public SyreniaCookie(String name, String value) {
		super(name, value);
	}

	public static SyreniaCookie wrap(Cookie cookie) {
		SyreniaCookie c = new SyreniaCookie(cookie.getName(), cookie.getValue());
		// The domain is copied only when the source has one, so a cookie without a domain stays
		// without one.
		if (cookie.getDomain() != null) {
			c.setDomain(cookie.getDomain());
		}
		c.setPath(cookie.getPath());
		c.setMaxAge(cookie.getMaxAge());
		c.setSecure(cookie.getSecure());
		c.setComment(cookie.getComment());
		c.setVersion(cookie.getVersion());
		return c;
	}
}
