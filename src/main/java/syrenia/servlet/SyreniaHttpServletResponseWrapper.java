package syrenia.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import syrenia.filter.CookieWrapper;

/**
 * A response wrapper that takes cookies as {@link CookieWrapper}.
 */
public class SyreniaHttpServletResponseWrapper extends HttpServletResponseWrapper {

	public SyreniaHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Puts the cookie on the wrapped response.
	 */
	public void addCookie(CookieWrapper cookie) {
		super.addCookie(cookie instanceof Cookie ? (Cookie) cookie : new Cookie(cookie.getName(), cookie.getValue()));
	}
}
