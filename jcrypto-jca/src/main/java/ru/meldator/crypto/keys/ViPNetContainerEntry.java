/*
 * Creates, parses, writes and decrypts one container entry. The public constructor encrypts a key
 * under the KEK with a random 8-byte IV and stores an HMAC of the ciphertext. getKey checks that
 * HMAC before decrypting and chooses the key class from the algorithm OID in the key record. The
 * Asn1Reader constructor and write use the same field order, so the optional [0], [1] and [2]
 * parts must stay between keyInfo and the two trailing octet strings.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147CipherSpi;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v512ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v512PrivateKey;
import ru.meldator.crypto.gost3410.GostR3410ECPrivateKey;
import ru.meldator.crypto.gost3411.GostR3411HMacSpi;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * One key of a container, encrypted under a key encryption key (KEK) in GOST 28147-89 CFB mode.
 * <pre>
 * SEQUENCE { keyInfo KeyInfoRecord, defenceKeyInfo [0] EXPLICIT KeyInfoRecord OPTIONAL,
 *   certificate [1] EXPLICIT Certificate OPTIONAL, publicKey [2] OCTET STRING OPTIONAL,
 *   encryptedKey OCTET STRING, mac OCTET STRING }
 * </pre>
 * {@code mac} is HMAC GOST R 34.11-2012-256 of the encrypted key under the KEK; it tells a wrong KEK.
 */
@ExcludeObfuscation
public final class ViPNetContainerEntry {

    /**
     * Cipher parameter set recorded when the key record names none.
     */
    private static final Gost28147ParamSet DEFAULT_PARAM_SET = Gost28147ParamSet.CryptoPro_A;

    private final ViPNetInfoRecord info;
    /**
     * Ciphertext of the key; kept as read or produced and written back unchanged.
     */
    private final byte[] encryptedKey;
    /**
     * MAC over the ciphertext, not the plain key, so a wrong KEK is caught before any decryption.
     */
    private final byte[] mac;

    /**
     * Encrypts the key (a Gost28147SecretKey or a GOST R 34.10 private key) under the KEK at once,
     * recording the IV and cipher parameter set in the key record.
     */
    public ViPNetContainerEntry(ViPNetInfoRecord info, ViPNetKey key, Gost28147SecretKey kek) {
        // The caller's key record is filled in place, and write later serializes the algorithm,
        // parameter set and IV it gets here.
        ViPNetKeyInfoRecord keyInfo = info.getKeyInfo();
        if (keyInfo.keyAlgorithm == null)
            keyInfo.keyAlgorithm = key.getAlgorithmIdentifier();
        if (keyInfo.encryptionParamSet == null)
            keyInfo.encryptionParamSet = DEFAULT_PARAM_SET.getIdentifier();
        // A fresh IV replaces any IV already in the record; getKey reads it back from the record
        // to decrypt.
        keyInfo.iv = new byte[8];
        kek.getRandom().nextSynchroBytes(keyInfo.iv);
        Gost28147ParamSet paramSet = Gost28147ParamSet.valueOf(keyInfo.encryptionParamSet);
        // Any key that is not a Gost28147SecretKey is cast to GostR3410ECPrivateKey, so another
        // ViPNetKey type fails here with ClassCastException.
        this.encryptedKey = key instanceof Gost28147SecretKey
                ? ((Gost28147SecretKey) key).getEncryptedCFB(paramSet, kek, keyInfo.iv)
                : ((GostR3410ECPrivateKey<?>) key).getEncrypted(paramSet, kek, keyInfo.iv);
        this.mac = hmac(kek, encryptedKey);
        this.info = info;
    }

    /**
     * Package-private reader used when a whole container is parsed; fields are consumed strictly
     * in order.
     */
    ViPNetContainerEntry(Asn1Reader in) throws IOException, CertificateException {
        try (Asn1Reader r = in.readConstructed(Asn1Tags.SEQUENCE_TAG)) {
            ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(r);
            ViPNetKeyInfoRecord defenceKeyInfo = null;
            X509Certificate certificate = null;
            if (r.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
                try (Asn1Reader t = r.readConstructed(Asn1Tag.Type.CONTEXT, 0)) {
                    defenceKeyInfo = new ViPNetKeyInfoRecord(t);
                }
            }
            if (r.hasNext(Asn1Tag.Type.CONTEXT, 1)) {
                try (Asn1Reader t = r.readConstructed(Asn1Tag.Type.CONTEXT, 1)) {
                    // The [1] wrapper's inner element is parsed by the default X.509
                    // CertificateFactory, and a CertificateException propagates unchanged.
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(t.readElement()));
                }
            }
            byte[] publicKey = r.hasNext(Asn1Tag.Type.CONTEXT, 2) ? r.readOctetString(Asn1Tag.Type.CONTEXT, 2) : null;
            info = new ViPNetInfoRecord(keyInfo, defenceKeyInfo, certificate, publicKey);
            // The two trailing octet strings are mandatory and untagged, ciphertext first, then
            // MAC.
            encryptedKey = r.readOctetString();
            mac = r.readOctetString();
        }
    }

    void write(Asn1Writer out) throws IOException {
        try (Asn1Writer w = out.writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            info.getKeyInfo().write(w);
            if (info.getDefenceKeyInfo() != null) {
                try (Asn1Writer t = w.writeConstructed(Asn1Tag.Type.CONTEXT, 0)) {
                    info.getDefenceKeyInfo().write(t);
                }
            }
            // Certificate bytes come from getEncoded, and its CertificateEncodingException is
            // wrapped so that write throws only IOException.
            if (info.getCertificate() != null) {
                try (Asn1Writer t = w.writeConstructed(Asn1Tag.Type.CONTEXT, 1)) {
                    t.writeElement(info.getCertificate().getEncoded());
                } catch (CertificateEncodingException e) {
                    throw new IOException(e);
                }
            }
            // tag(2) is the implicit primitive tag that the reader tests with hasNext(CONTEXT, 2).
            if (info.getPublicKey() != null)
                w.writeOctetString(ViPNetKeyInfoRecord.tag(2), info.getPublicKey());
            w.writeOctetString(encryptedKey);
            w.writeOctetString(mac);
        }
    }

    public ViPNetInfoRecord getInfo() {
        return info;
    }

    /**
     * Decrypts the key with the KEK.
     * @return a Gost28147SecretKey or the GOST R 34.10 private key the key record names
     * @throws UnrecoverableKeyException if the KEK is wrong or the key cannot be decrypted
     */
    public Key getKey(Gost28147SecretKey kek) throws UnrecoverableKeyException {
        // MessageDigest.isEqual compares the MACs in constant time. A corrupted ciphertext or MAC
        // fails here too and gets the same message. An IllegalStateException from hmac is outside
        // the try and is not wrapped.
        if (!MessageDigest.isEqual(mac, hmac(kek, encryptedKey)))
            throw new UnrecoverableKeyException("wrong key encryption key");
        ViPNetKeyInfoRecord r = info.getKeyInfo();
        // A record with no algorithm OID is decoded as a GOST 28147-89 secret key.
        ObjectIdentifier id = r.keyAlgorithm;
        // A missing ephemeral flag counts as false.
        boolean ephemeral = Boolean.TRUE.equals(r.ephemeral);
        ViPNetKey key;
        try {
            // Parsed inside the try, so an unknown parameter set OID becomes an
            // UnrecoverableKeyException.
            Gost28147ParamSet paramSet = Gost28147ParamSet.valueOf(r.encryptionParamSet);
            if (id == null || GOSTObjectIdentifiers.id_Gost28147_89.equals(id)) {
                Gost28147CipherSpi cipher = new Gost28147CipherSpi();
                cipher.engineInit(Cipher.DECRYPT_MODE, kek, new Gost28147CipherParameterSpec(paramSet, r.iv), null);
                byte[] plain = cipher.engineUpdate(encryptedKey, 0, encryptedKey.length);
                try {
                    key = new Gost28147SecretKey(plain, kek.getRandom());
                } finally {
                    // The decrypted bytes are overwritten with random data whether or not the key
                    // constructor succeeded.
                    ViPNetRandom.getViPNetRandom().nextSynchroBytes(plain);
                }
            } else if (GOSTObjectIdentifiers.id_GostR3410_2001.equals(id) || GOSTObjectIdentifiers.id_GostR3410_2001DH.equals(id)) {
                // The 2001 signature OID and the 2001 DH OID share one key class; passing id lets
                // the key keep which of the two it is.
                key = GostR341001PrivateKey.fromEncrypted(paramSet, kek, r.iv, encryptedKey, id,
                        GostR341001ParamSet.valueOf(r.keyParamSet), ephemeral);
            } else if (TK26ObjectIdentifiers.id_tc26_gost3410_12_256.equals(id)) {
                key = GostR341012v256PrivateKey.fromEncrypted(paramSet, kek, r.iv, encryptedKey, id,
                        GostR341012v256ParamSet.valueOf(r.keyParamSet), ephemeral);
            } else if (TK26ObjectIdentifiers.id_tc26_gost3410_12_512.equals(id)) {
                key = GostR341012v512PrivateKey.fromEncrypted(paramSet, kek, r.iv, encryptedKey, id,
                        GostR341012v512ParamSet.valueOf(r.keyParamSet), ephemeral);
            } else {
                // UnrecoverableKeyException is a GeneralSecurityException, so this is caught below
                // and rewrapped with the same message and itself as cause.
                throw new UnrecoverableKeyException("unsupported key algorithm " + id);
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            // initCause returns Throwable, hence the cast back.
            throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
        }
        // Validity comes from the record, set only after a successful decryption.
        r.applyValidity(key);
        return key;
    }

    /** HMAC GOST R 34.11-2012-256 of {@code data} under {@code key}. */
    static byte[] hmac(Gost28147SecretKey key, byte[] data) {
        // A new HMAC instance on each call, so no state is shared between calls or threads.
        GostR3411HMacSpi hmac = new GostR3411HMacSpi.HMAC_12_256();
        try {
            hmac.engineInit(key, null);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
        hmac.engineUpdate(data, 0, data.length);
        return hmac.engineDoFinal();
    }
}
