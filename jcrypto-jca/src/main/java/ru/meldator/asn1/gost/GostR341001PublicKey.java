/*
 * Holds a 64-byte public key value and reads or writes it as a single ASN.1 OCTET STRING; both
 * constructors enforce the length.
 */
package ru.meldator.asn1.gost;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;

@ExcludeObfuscation
public class GostR341001PublicKey implements Asn1Writable {
	private final byte[] key;

	public GostR341001PublicKey(byte[] key) {
		if (key == null) throw new IllegalArgumentException("{key} is null");
		if (key.length != 64) throw new IllegalArgumentException("{key} length is not 64");
		// Copied so later changes to the caller's array cannot alter the stored key.
		this.key = key.clone();
	}

	public GostR341001PublicKey(Asn1Reader reader) throws IOException {
		if (reader == null) throw new IllegalArgumentException("{reader} is null");
		key = reader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
		// A wrong length in decoded data is reported as Asn1Exception rather than
		// IllegalArgumentException.
		if (key.length != 64) throw new Asn1Exception("{key} length is not 64");
	}

	public byte[] getKey() {
		return key.clone();
	}

	@Override
	public void write(Asn1Writer writer) throws IOException {
		writer.writeOctetString(Asn1Tags.OCTET_STRING_TAG, key);
	}
}
