/*
 * Parses and writes a PKCS#8-style PrivateKeyInfo SEQUENCE made of a version, an
 * AlgorithmIdentifier and the private key octets. Only version 0 is accepted. An optional context
 * [0] element after the key is skipped, so write emits just the three kept fields.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;

@ExcludeObfuscation
public class PrivateKeyInfo implements Asn1Writable {

    private final int version;
    private final AlgorithmIdentifier privateKeyAlgorithm;
    private final byte[] privateKey;

    public PrivateKeyInfo(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        final Asn1Reader privateKeyInfoReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        version = privateKeyInfoReader.readInteger(Asn1Tags.INTEGER_TAG);
        // Any version other than 0 is rejected before the remaining fields are read.
        if (version != 0) {
            throw new Asn1Exception(String.format("unsupported PrivateKeyInfo.version: %s", version));
        }
        privateKeyAlgorithm = new AlgorithmIdentifier(privateKeyInfoReader);
        privateKey = privateKeyInfoReader.readOctetString(Asn1Tags.OCTET_STRING_TAG);
        // The optional [0] element is consumed unread and is not stored, so writing the object
        // back drops it.
        if (privateKeyInfoReader.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
            privateKeyInfoReader.skipElement();
        }
        privateKeyInfoReader.close();
    }

    public int getVersion() {
        return version;
    }

    public AlgorithmIdentifier getPrivateKeyAlgorithm() {
        return privateKeyAlgorithm;
    }

    public byte[] getPrivateKey() {
        // A clone is returned so callers cannot change the stored key bytes.
        return privateKey.clone();
    }

    @Override
    public void write(final Asn1Writer writer) throws IOException {
        final Asn1Writer privateKeyInfoWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        privateKeyInfoWriter.writeInteger(Asn1Tags.INTEGER_TAG, version);
        privateKeyAlgorithm.write(privateKeyInfoWriter);
        privateKeyInfoWriter.writeOctetString(Asn1Tags.OCTET_STRING_TAG, privateKey);
        privateKeyInfoWriter.close();
    }
}
