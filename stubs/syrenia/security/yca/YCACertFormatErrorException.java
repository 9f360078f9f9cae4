// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when the expiry or the client address of a certificate does not parse. */
public class YCACertFormatErrorException extends YCAException {
	public YCACertFormatErrorException(String message) {
		super(message);
	}
}
