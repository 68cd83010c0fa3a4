/*
 * Converts between Gost28147CipherParameterSpec and its DER form, a SEQUENCE of an IV octet string
 * followed by the parameter set OID. The spec is set either directly or by decoding, then read
 * back through engineGetParameterSpec, engineGetEncoded or engineToString. All encoding work goes
 * through Asn1Reader and Asn1Writer, and "ASN.1" is the only accepted format name.
 */
package ru.meldator.crypto.gost28147;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.common.util.Hex;

/**
 * {@link AlgorithmParametersSpi} для ГОСТ 28147-89. Кодировка:
 * SEQUENCE { iv OCTET STRING (8), encryptionParamSet OBJECT IDENTIFIER }.
 */
@ExcludeObfuscation
public final class Gost28147AlgorithmParametersSpi extends AlgorithmParametersSpi {

    /**
     * Stays null until one of the engineInit overloads runs.
     */
    private Gost28147CipherParameterSpec param;

    @Override
    protected final <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        // The class is matched exactly, so a request for a general AlgorithmParameterSpec is
        // rejected with InvalidParameterSpecException.
        if (Gost28147CipherParameterSpec.class.equals(paramSpec))
            return paramSpec.cast(param);
        throw new InvalidParameterSpecException("Wrong param spec:" + paramSpec);
    }

    @Override
    protected final void engineInit(AlgorithmParameterSpec param) throws InvalidParameterSpecException {
        if (param instanceof Gost28147CipherParameterSpec) this.param = (Gost28147CipherParameterSpec) param;
        else
            throw new InvalidParameterSpecException("Parameter should be instance of " + Gost28147CipherParameterSpec.class.getName());
    }

    @Override
    protected final void engineInit(byte[] encoded) throws IOException {
        engineInit(encoded, "ASN.1");
    }

    @Override
    protected final void engineInit(byte[] encoded, String format) throws IOException {
        if (!"ASN.1".equals(format))
            throw new IllegalArgumentException("Unsupported format: " + format);
        try (Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded))) {
            // The IV is read before the OID because the fields follow that order. An IV that is
            // not 8 bytes makes the spec constructor throw IllegalArgumentException.
            Asn1Reader seqReader = reader.readConstructed();
            final byte[] iv = seqReader.readOctetString();
            this.param = new Gost28147CipherParameterSpec(Gost28147ParamSet.valueOf(seqReader.readObjectIdentifier()), iv);
            seqReader.close();
        }
    }

    @Override
    protected final byte[] engineGetEncoded() throws IOException {
        return engineGetEncoded("ASN.1");
    }

    @Override
    protected final byte[] engineGetEncoded(String format) throws IOException {
        if (!"ASN.1".equals(format))
            throw new IllegalArgumentException("Unsupported format: " + format);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (Asn1Writer writer = new Asn1Writer(os)) {
            // Each element is written into seqWriter. seqWriter.close must run before the try
            // block closes writer, because Asn1Writer.close throws while a constructed element is
            // still open.
            Asn1Writer seqWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
            byte[] iv = param.getIV();
            // A missing IV is written as 8 zero bytes so the octet string is always present.
            seqWriter.writeOctetString(iv != null ? iv : new byte[8]);
            seqWriter.writeObjectIdentifier(param.getParamSet().getIdentifier());
            seqWriter.close();
        }
        return os.toByteArray();
    }

    @Override
    protected final String engineToString() {
        byte[] iv = param.getIV();
        // With an IV the text reads like "(set, [01 02 ... 08])", since Hex.encode puts a space
        // after every byte. Without an IV the brackets are empty.
        return "(" + param.getParamSet() + ", [" + (iv != null ? Hex.encode(iv, 1) : "") + "])";
    }
}
