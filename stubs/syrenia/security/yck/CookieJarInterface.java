// Stand-in for the outside browser cookie library, which no registry serves: its cookie jar.
package syrenia.security.yck;

/** The cookies of one request. */
public interface CookieJarInterface {

	/** The T cookie of the jar; none: YCKException. */
	TCookie createTCookie() throws YCKException;

	void close();
}
