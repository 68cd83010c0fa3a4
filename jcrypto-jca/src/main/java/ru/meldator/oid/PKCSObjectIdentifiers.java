/*
 * Holds the PBKDF2 identifier as a constant; the private constructor blocks instances.
 */
package ru.meldator.oid;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class PKCSObjectIdentifiers
{
	private PKCSObjectIdentifiers()
	{
	}

	// RFC 8018
	public static final ObjectIdentifier id_PBKDF2 = new ObjectIdentifier(1, 2, 840, 113549, 1, 5, 12);
}
