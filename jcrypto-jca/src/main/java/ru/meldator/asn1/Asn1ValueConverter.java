package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Converts attribute values between their ASN.1 encoding, an object and text.
 */
public abstract class Asn1ValueConverter {
	/** Name of the value type. */
	protected final String name;
	/** Tag of the encoded value; {@code null} when not fixed. */
	protected final Asn1Tag tag;

	protected Asn1ValueConverter(String name, Asn1Tag tag) {
		this.name = name;
		this.tag = tag;
	}

	/**
	 * Shows an encoded value as text: reads it with {@link #read(Asn1Reader)}, then calls
	 * {@link #toString(Object)}.
	 *
	 * @throws IllegalArgumentException if the value cannot be decoded
	 */
	public String toString(byte[] encoded) {
		try (Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded))) {
			return toString(read(reader));
		} catch (IOException e) {
			throw new IllegalArgumentException(String.format("{encoded} is not a valid %s value", name), e);
		}
	}

	public abstract String toString(Object value);

	public abstract Object read(Asn1Reader reader) throws IOException;

	public abstract void write(Asn1Writer writer, Object value) throws IOException;
}
