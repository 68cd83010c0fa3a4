package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;

/**
 * AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. The
 * parameters are kept as one complete encoded element.
 */
@ExcludeObfuscation
public class AlgorithmIdentifier implements Asn1Writable {

    private final ObjectIdentifier identifier;
    private final byte[] parameters;

    /**
     * @param parameters the encoded parameters element, or {@code null} when absent
     */
    public AlgorithmIdentifier(final ObjectIdentifier identifier, final byte[] parameters) {
        if (identifier == null) {
            throw new IllegalArgumentException("{identifier} is null");
        }
        this.identifier = identifier;
        this.parameters = parameters == null ? null : parameters.clone();
    }

    public AlgorithmIdentifier(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        final Asn1Reader algorithmReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG, 1, 2);
        identifier = algorithmReader.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
        parameters = algorithmReader.hasNext() ? algorithmReader.readElement() : null;
        algorithmReader.close();
    }

    public ObjectIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Returns a copy of the encoded parameters element, or {@code null} when absent.
     */
    public byte[] getParameters() {
        return parameters == null ? null : parameters.clone();
    }

    @Override
    public void write(final Asn1Writer writer) throws IOException {
        final Asn1Writer algorithmWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        algorithmWriter.writeObjectIdentifier(identifier);
        if (parameters != null) {
            algorithmWriter.writeElement(parameters);
        }
        algorithmWriter.close();
    }
}
