/*
 * Shared constants for universal tags, so callers compare against one instance with Asn1Tag.equals
 * rather than building tags again.
 */
package ru.meldator.asn1;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Tag.Encoding;
import ru.meldator.asn1.Asn1Tag.Type;

/**
 * Universal tags in the encoding DER uses for them.
 */
@ExcludeObfuscation
public final class Asn1Tags {
	public static final Asn1Tag INTEGER_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 2);
	public static final Asn1Tag BIT_STRING_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 3);
	public static final Asn1Tag OCTET_STRING_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 4);
	public static final Asn1Tag OBJECT_IDENTIFIER_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 6);
	/**
	 * SEQUENCE is the only constructed tag here, as DER encodes it. The string and time types are
	 * primitive because DER forbids their constructed form.
	 */
	public static final Asn1Tag SEQUENCE_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.CONSTRUCTED, 16);
	public static final Asn1Tag NUMERIC_STRING_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 18);
	public static final Asn1Tag UTC_TIME_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 23);
	public static final Asn1Tag GENERALIZED_TIME_TAG = new Asn1Tag(Type.UNIVERSAL, Encoding.PRIMITIVE, 24);

	/**
	 * Private so the holder class is never instantiated.
	 */
	private Asn1Tags() {}
}
