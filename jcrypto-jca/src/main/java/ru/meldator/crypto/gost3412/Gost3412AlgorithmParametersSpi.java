/*
 * Bridges Gost3412CipherParameterSpec and its ASN.1 form for the JCA AlgorithmParameters API. One
 * spec is kept in a field that the engineInit methods set and that the getters, the encoders and
 * engineToString read back. The encoding is a SEQUENCE of an 8-byte OCTET STRING IV followed by
 * the parameter set's OID, and decoding reads the two fields in that same order, resolving the OID
 * through Gost3412ParamSet.valueOf. The forms without a format argument delegate to "ASN.1", which
 * is the only format accepted; any other format raises IllegalArgumentException.
 */
package ru.meldator.crypto.gost3412;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.common.util.Hex;
import ru.meldator.oid.ObjectIdentifier;

/**
 * {@link AlgorithmParametersSpi} для ГОСТ Р 34.12-2015.
 */
@ExcludeObfuscation
public final class Gost3412AlgorithmParametersSpi extends AlgorithmParametersSpi {

    /**
     * Set only by the engineInit methods, and replaced as a whole on each call rather than merged.
     */
    private Gost3412CipherParameterSpec param;

    @Override
    protected final <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        // The requested class must be exactly this one, because equals is used rather than
        // isAssignableFrom, so asking for AlgorithmParameterSpec.class is rejected.
        if (Gost3412CipherParameterSpec.class.equals(paramSpec))
            return paramSpec.cast(param);
        throw new InvalidParameterSpecException("Wrong param spec:" + paramSpec);
    }

    @Override
    protected final void engineInit(AlgorithmParameterSpec param) throws InvalidParameterSpecException {
        // The spec is immutable (final fields, IV cloned on the way in and out), so the reference
        // is stored without a copy.
        if (param instanceof Gost3412CipherParameterSpec) this.param = (Gost3412CipherParameterSpec) param;
        else
            throw new InvalidParameterSpecException("Parameter should be instance of " + Gost3412CipherParameterSpec.class.getName());
    }

    @Override
    protected final void engineInit(byte[] encoded) throws IOException {
        engineInit(encoded, "ASN.1");
    }

    @Override
    protected final void engineInit(byte[] encoded, String format) throws IOException {
        if ("ASN.1".equals(format)) {
            InputStream is = new ByteArrayInputStream(encoded);

            Asn1Reader reader = new Asn1Reader(is);
            try {
                // Enters the outer SEQUENCE; the fields must be read in the order engineGetEncoded
                // writes them: IV first, then OID.
                Asn1Reader seqReader = reader.readConstructed();
                final byte[] iv = seqReader.readOctetString();
                final ObjectIdentifier oid = seqReader.readObjectIdentifier();
                final Gost3412ParamSet paramSet = Gost3412ParamSet.valueOf(oid);
                // The IV-taking constructor requires exactly 8 bytes, so an OCTET STRING of any
                // other length ends in IllegalArgumentException.
                this.param = new Gost3412CipherParameterSpec(paramSet, iv);
                seqReader.close();
            } finally {
                // Closing happens in finally so the reader is released even when parsing throws; a
                // close failure is swallowed so it cannot replace the parse exception.
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        } else
            throw new IllegalArgumentException("Unsupported format: " + format);
    }

    @Override
    protected final byte[] engineGetEncoded() throws IOException {
        return engineGetEncoded("ASN.1");
    }

    @Override
    protected final byte[] engineGetEncoded(String format) throws IOException {
        if ("ASN.1".equals(format)) {
            final Gost3412ParamSet paramSet = param.getParamSet();
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            Asn1Writer writer = new Asn1Writer(os);
            try {
                Asn1Writer seqWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
                byte[] iv = param.getIV();
                // An OCTET STRING of 8 bytes is always written; a spec built without an IV is
                // encoded as eight zero bytes, so decoding it yields a spec holding that zero IV
                // rather than null.
                if (iv == null) iv = new byte[8];
                seqWriter.writeOctetString(iv);
                // A spec without a parameter set (forKUZNYECHIK) writes no OID.
                if (paramSet != null) seqWriter.writeObjectIdentifier(paramSet.getIdentifier());
                seqWriter.close();
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
            return os.toByteArray();
        } else
            throw new IllegalArgumentException("Unsupported format: " + format);
    }

    @Override
    protected final String engineToString() {
        StringBuilder sb = new StringBuilder("(");
        sb.append(param.getParamSet());
        sb.append(", [");
        // A spec without an IV prints empty brackets after the parameter set.
        if (param.getIV() != null) sb.append(Hex.encode(param.getIV(), 1));
        sb.append("])");

        return sb.toString();
    }
}
