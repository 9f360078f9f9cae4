// Stand-in for the outside secure-request library, which no registry serves: its checked exception.
package syrenia.security.ysecure;

/** Thrown when a crumb can't be issued. */
public class YCRException extends Exception {
	private static final long serialVersionUID = 1L;

	public YCRException(String message) {
		super(message);
	}
}
