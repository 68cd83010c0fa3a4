/*
 * Holds a SubjectPublicKeyInfo, the pair of an AlgorithmIdentifier and the public key bits. It can
 * be built from parts, from a complete DER byte array, or from an Asn1Reader. All three paths
 * store their state in one immutable Content. write emits a SEQUENCE holding the algorithm and a
 * BIT STRING of the key.
 */
package ru.meldator.asn1.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;

@ExcludeObfuscation
public class SubjectPublicKeyInfo implements Asn1Writable {

    private final Content content;

    public SubjectPublicKeyInfo(final AlgorithmIdentifier algorithm, final byte[] key) {
        if (algorithm == null) {
            throw new IllegalArgumentException("{algorithm} is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("{key} is null");
        }
        // Cloning the key detaches the stored bytes from the caller's array.
        content = new Content(algorithm, key.clone());
    }

    public SubjectPublicKeyInfo(final byte[] info) {
        if (info == null) {
            throw new IllegalArgumentException("{info} is null");
        }
        // try-with-resources closes the reader, and any parse IOException is rethrown as
        // IllegalArgumentException naming the argument.
        try (final Asn1Reader asn1Reader = new Asn1Reader(new ByteArrayInputStream(info))) {
            content = new Content(asn1Reader);
        } catch (IOException e) {
            throw new IllegalArgumentException("{info} does not contain proper SubjectPublicKeyInfo structure", e);
        }
    }

    public SubjectPublicKeyInfo(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        content = new Content(reader);
    }

    public AlgorithmIdentifier getAlgorithm() {
        return content.algorithm;
    }

    public byte[] getKey() {
        return content.key.clone();
    }

    @Override
    public void write(final Asn1Writer writer) throws IOException {
        final Asn1Writer informationWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        content.algorithm.write(informationWriter);
        // The key is written with zero unused bits, so it is treated as whole bytes.
        informationWriter.writeBitString(Asn1Tags.BIT_STRING_TAG, 0, content.key);
        informationWriter.close();
    }

    /**
     * Shared state for all constructors, so the final field content is assigned exactly once on
     * every path.
     */
    static final class Content {

        private final AlgorithmIdentifier algorithm;
        private final byte[] key;

        Content(final AlgorithmIdentifier algorithm, final byte[] key) {
            this.algorithm = algorithm;
            this.key = key;
        }

        Content(final Asn1Reader reader) throws IOException {
            final Asn1Reader informationReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
            algorithm = new AlgorithmIdentifier(informationReader);
            key = informationReader.readBitString(Asn1Tags.BIT_STRING_TAG);
            informationReader.close();
        }
    }
}
