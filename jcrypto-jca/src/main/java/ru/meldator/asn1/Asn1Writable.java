package ru.meldator.asn1;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * An object that writes itself as one ASN.1 element.
 */
@ExcludeObfuscation
public interface Asn1Writable {
	void write(Asn1Writer writer) throws IOException;
}
