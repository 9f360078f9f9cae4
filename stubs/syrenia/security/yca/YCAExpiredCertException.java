// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when a certificate has expired. */
public class YCAExpiredCertException extends YCAException {
	public YCAExpiredCertException(String message) {
		super(message);
	}
}
