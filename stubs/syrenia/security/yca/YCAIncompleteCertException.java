// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when a part a certificate must have is missing. */
public class YCAIncompleteCertException extends YCAException {
	public YCAIncompleteCertException(String message) {
		super(message);
	}
}
