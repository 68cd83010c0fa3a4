/*
 * Checked exception that carries a message and its underlying cause, using Exception's
 * two-argument constructor.
 */
package ru.meldator.crypto.verification;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public class VerificationException extends Exception {
	private static final long serialVersionUID = 1L;

	public VerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
