// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when the signature does not match, or no key is set. */
public class YCAInvalidSignatureException extends YCAException {
	public YCAInvalidSignatureException(String message) {
		super(message);
	}
}
