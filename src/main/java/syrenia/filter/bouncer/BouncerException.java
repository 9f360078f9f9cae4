package syrenia.filter.bouncer;

/**
 * A sign-in check that cannot be carried out, such as a bad setting or a public key that cannot
 * be read.
 */
public class BouncerException extends Exception {
	private static final long serialVersionUID = 1L;

	public BouncerException(String message) {
		super(message);
	}

	public BouncerException(String message, Throwable cause) {
		super(message, cause);
	}
}
