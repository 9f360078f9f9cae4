package syrenia.filter;

/**
 * A response that takes cookies as {@link CookieWrapper}.
 */
public interface ResponseInterface {
	void addCookie(CookieWrapper cookie);
}
