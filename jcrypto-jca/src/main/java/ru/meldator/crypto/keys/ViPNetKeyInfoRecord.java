package ru.meldator.crypto.keys;

import java.io.IOException;
import java.security.cert.X509Certificate;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.Validity;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR3410ECPrivateKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Describes one key of a container entry: flags, type code, the key's algorithm and parameter set,
 * how its body is encrypted, its validity, the KEK derivation parameters and the key UID.
 * <pre>
 * SEQUENCE { flags INTEGER, type INTEGER, keyAlgorithm [0] OID OPTIONAL, keyParamSet [1] OID OPTIONAL,
 *   encryptionParamSet [2] OID OPTIONAL, iv [3] OCTET STRING OPTIONAL, ephemeral [4] INTEGER OPTIONAL,
 *   validity [5] EXPLICIT Validity OPTIONAL, algorithm [6] EXPLICIT AlgorithmIdentifier OPTIONAL,
 *   keyUID [7] OCTET STRING OPTIONAL }
 * </pre>
 */
@ExcludeObfuscation
public class ViPNetKeyInfoRecord {

    /** Type code of a GOST 28147-89 key. */
    static final int SECRET_KEY_TYPE = 0x602E;
    /** Type code of a GOST R 34.10 private key. */
    static final int PRIVATE_KEY_TYPE = 0xA02E;

    private static final Accessor ACCESSOR = new Accessor();

    /** Lets a record set the validity of the keys it yields. */
    @ExcludeObfuscation
    public static final class Accessor {
        private Accessor() {
        }
    }

    private final int flags;
    private final int type;
    ObjectIdentifier keyAlgorithm;
    final ObjectIdentifier keyParamSet;
    ObjectIdentifier encryptionParamSet;
    byte[] iv;
    final Boolean ephemeral;
    private final Validity validity;
    private AlgorithmIdentifier algorithm;
    private byte[] keyUID;

    public ViPNetKeyInfoRecord(int flags, int type, ObjectIdentifier keyAlgorithm, ObjectIdentifier keyParamSet,
            ObjectIdentifier encryptionParamSet, byte[] iv, Boolean ephemeral, Validity validity,
            AlgorithmIdentifier algorithm, byte[] keyUID) {
        this.flags = flags;
        this.type = type;
        this.keyAlgorithm = keyAlgorithm;
        this.keyParamSet = keyParamSet;
        this.encryptionParamSet = encryptionParamSet;
        this.iv = iv;
        this.ephemeral = ephemeral;
        this.validity = validity;
        this.algorithm = algorithm;
        this.keyUID = keyUID;
    }

    /** Record of a stored secret key, with a random 32-byte UID. */
    public ViPNetKeyInfoRecord(Gost28147SecretKey key) {
        this(0, SECRET_KEY_TYPE, key.getAlgorithmIdentifier(), null, null, null, key.isEphemeral(), key.getValidity(),
                null, newUID(key.getRandom()));
    }

    /** Record of a stored private key; the certificate, if given, supplies the validity. */
    public ViPNetKeyInfoRecord(GostR3410ECPrivateKey<?> key, X509Certificate certificate) {
        this(0, PRIVATE_KEY_TYPE, key.getAlgorithmIdentifier(), key.getParamSet().getIdentifier(), null, null,
                key.isEphemeral(), certificate == null ? key.getValidity()
                        : new Validity(certificate.getNotBefore().getTime(), certificate.getNotAfter().getTime()),
                null, newUID(key.getRandom()));
    }

    /** Record of the key encryption key that protects an entry. */
    public ViPNetKeyInfoRecord(Gost28147SecretKey kek, int flags, int type, boolean ephemeral) {
        this(flags, type, kek.getAlgorithmIdentifier(), null, null, null, ephemeral, null, null, null);
    }

    ViPNetKeyInfoRecord(Asn1Reader in) throws IOException {
        try (Asn1Reader r = in.readConstructed(Asn1Tags.SEQUENCE_TAG)) {
            flags = r.readInteger();
            type = r.readInteger();
            keyAlgorithm = r.hasNext(Asn1Tag.Type.CONTEXT, 0) ? r.readObjectIdentifier(Asn1Tag.Type.CONTEXT, 0) : null;
            keyParamSet = r.hasNext(Asn1Tag.Type.CONTEXT, 1) ? r.readObjectIdentifier(Asn1Tag.Type.CONTEXT, 1) : null;
            encryptionParamSet = r.hasNext(Asn1Tag.Type.CONTEXT, 2) ? r.readObjectIdentifier(Asn1Tag.Type.CONTEXT, 2) : null;
            iv = r.hasNext(Asn1Tag.Type.CONTEXT, 3) ? r.readOctetString(Asn1Tag.Type.CONTEXT, 3) : null;
            ephemeral = r.hasNext(Asn1Tag.Type.CONTEXT, 4) ? r.readInteger(Asn1Tag.Type.CONTEXT, 4) != 0 : null;
            Validity validity = null;
            if (r.hasNext(Asn1Tag.Type.CONTEXT, 5)) {
                try (Asn1Reader t = r.readConstructed(Asn1Tag.Type.CONTEXT, 5)) {
                    validity = new Validity(t);
                }
            }
            this.validity = validity;
            if (r.hasNext(Asn1Tag.Type.CONTEXT, 6)) {
                try (Asn1Reader t = r.readConstructed(Asn1Tag.Type.CONTEXT, 6)) {
                    algorithm = new AlgorithmIdentifier(t);
                }
            }
            keyUID = r.hasNext(Asn1Tag.Type.CONTEXT, 7) ? r.readOctetString(Asn1Tag.Type.CONTEXT, 7) : null;
        }
    }

    void write(Asn1Writer out) throws IOException {
        try (Asn1Writer w = out.writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            w.writeInteger(flags);
            w.writeInteger(type);
            if (keyAlgorithm != null) w.writeObjectIdentifier(tag(0), keyAlgorithm);
            if (keyParamSet != null) w.writeObjectIdentifier(tag(1), keyParamSet);
            if (encryptionParamSet != null) w.writeObjectIdentifier(tag(2), encryptionParamSet);
            if (iv != null) w.writeOctetString(tag(3), iv);
            if (ephemeral != null) w.writeInteger(tag(4), ephemeral ? 1 : 0);
            if (validity != null) {
                try (Asn1Writer t = w.writeConstructed(Asn1Tag.Type.CONTEXT, 5)) {
                    validity.write(t);
                }
            }
            if (algorithm != null) {
                try (Asn1Writer t = w.writeConstructed(Asn1Tag.Type.CONTEXT, 6)) {
                    algorithm.write(t);
                }
            }
            if (keyUID != null) w.writeOctetString(tag(7), keyUID);
        }
    }

    /** Implicit context-specific primitive tag [n]. */
    static Asn1Tag tag(int n) {
        return new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.PRIMITIVE, n);
    }

    private static byte[] newUID(ViPNetRandom random) {
        byte[] uid = new byte[32];
        random.nextSessionBytes(uid);
        return uid;
    }

    /** Gives the key this record's validity. */
    void applyValidity(ViPNetKey key) {
        key.setValidity(validity, ACCESSOR);
    }

    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(AlgorithmIdentifier algorithm) {
        this.algorithm = algorithm;
    }

    public byte[] getKeyUID() {
        return keyUID;
    }

    public void setKeyUID(byte[] keyUID) {
        this.keyUID = keyUID;
    }
}
