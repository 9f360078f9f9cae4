// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when the client address is not the one in the certificate. */
public class YCAInvalidAddressException extends YCAException {
	public YCAInvalidAddressException(String message) {
		super(message);
	}
}
