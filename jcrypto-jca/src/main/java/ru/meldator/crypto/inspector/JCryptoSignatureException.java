/*
 * Marks a failed integrity check or self-test as a SecurityException, with or without a cause.
 */
package ru.meldator.crypto.inspector;

/**
 * A failed integrity check or self-test.
 */
public class JCryptoSignatureException extends SecurityException
{
	private static final long serialVersionUID = 1L;

	public JCryptoSignatureException(String message)
	{
		super(message);
	}

	public JCryptoSignatureException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
