/*
 * Reads a subject key identifier whose octet string is nested inside an outer OCTET STRING,
 * keeping only the inner bytes.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;

@ExcludeObfuscation
public class SubjectKeyIdentifier {

    private final byte[] keyIdentifier;

    public SubjectKeyIdentifier(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // The outer OCTET STRING is opened as constructed so the inner OCTET STRING can be read
        // from it.
        final Asn1Reader subjectKeyIdentifierReader = reader.readConstructed(Asn1Tags.OCTET_STRING_TAG, 1);
        keyIdentifier = subjectKeyIdentifierReader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
    }

    public byte[] getKeyIdentifier() {
        // A copy is returned on each call.
        return keyIdentifier.clone();
    }
}
