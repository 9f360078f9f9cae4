// Stand-in for the outside browser cookie library, which no registry serves: its checked exception.
package syrenia.security.yck;

/** Thrown when a cookie jar or the T cookie can't be made. */
public class YCKException extends Exception {
	private static final long serialVersionUID = 1L;

	public YCKException(String message) {
		super(message);
	}
}
