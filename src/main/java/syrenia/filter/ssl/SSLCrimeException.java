package syrenia.filter.ssl;

/**
 * Adding the CRIME defense to a response failed.
 */
public class SSLCrimeException extends Exception {
	private static final long serialVersionUID = 1L;
}
