// Stand-in for the outside sign-on library, which no registry serves: its unchecked exception.
package com.yahoo.bouncer.sso;

/** Thrown by the crumb validator on a bad argument, such as a null secret key. */
public class BouncerRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BouncerRuntimeException(String message) {
		super(message);
	}
}
