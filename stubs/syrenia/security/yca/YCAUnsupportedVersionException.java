// Stand-in for the outside YCA certificate library, which no registry serves: one of its exceptions.
package syrenia.security.yca;

/** Thrown when the certificate version is not 1. */
public class YCAUnsupportedVersionException extends YCAException {
	public YCAUnsupportedVersionException(String message) {
		super(message);
	}
}
