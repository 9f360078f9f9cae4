package syrenia.filter.yhdrs;

import syrenia.filter.CookieWrapper;

/**
 * Changes or replaces a response cookie before it is added; handed in by the library's caller.
 */
public interface CookieResponseTreatment {
	String getName();

	CookieWrapper treatCookie(CookieWrapper cookie);
}
