package syrenia.filter;

/**
 * A cookie as the response treatments see it.
 */
public interface CookieWrapper {
	String getName();

	String getValue();
}
