// Stand-in for the outside YCA certificate library, which no registry serves: the base exception.
package syrenia.security.yca;

/** A certificate that cannot be used, or a Context that cannot be set up. */
public class YCAException extends Exception {
	public YCAException(String message) {
		super(message);
	}
}
