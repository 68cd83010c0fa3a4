package ru.meldator.asn1;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * An ASN.1 tag: class, content encoding and number. Two tags are equal when all three match.
 */
@ExcludeObfuscation
public final class Asn1Tag {
	private final Type type;
	private final Encoding encoding;
	private final int number;

	public Asn1Tag(Type type, Encoding encoding, int number) {
		if (type == null) throw new IllegalArgumentException("{type} is null");
		if (encoding == null) throw new IllegalArgumentException("{encoding} is null");
		if (number < 0) throw new IllegalArgumentException("{number} is negative");
		this.type = type;
		this.encoding = encoding;
		this.number = number;
	}

	public Type getType() {
		return type;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Asn1Tag)) return false;
		Asn1Tag that = (Asn1Tag)obj;
		return type == that.type && encoding == that.encoding && number == that.number;
	}

	@Override
	public int hashCode() {
		return (number * 31 + type.ordinal()) * 31 + encoding.ordinal();
	}

	@Override
	public String toString() {
		return "[" + type + " " + number + " " + encoding + "]";
	}

	/** Tag class; the ordinal is the value of the two high identifier bits. */
	public enum Type {
		UNIVERSAL, APPLICATION, CONTEXT, PRIVATE
	}

	/** Content encoding; the ordinal is the value of identifier bit 6. */
	public enum Encoding {
		PRIMITIVE, CONSTRUCTED
	}
}
