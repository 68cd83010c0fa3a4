/*
 * Wraps a 256-bit secret key for a receiver and unwraps it again, exposing the key through the
 * KeyStore API under the single alias "key". To send, a caller stores the key with
 * engineSetKeyEntry and then calls engineStore with a store parameter. A key agreement between the
 * user's private key (or a freshly generated one) and the receiver's public key yields a GOST
 * 28147-89 key that wraps the secret, and the wrapped parts plus the sender public key are
 * ASN.1-encoded back into that parameter. To receive, engineLoad decodes the structure, repeats
 * the agreement from the other side and unwraps, after which engineGetKey("key") returns the key.
 * The two nested classes fix the agreement algorithm, wrap parameter set and key classes for the
 * 2001 and 2012-256 variants.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341001PublicKey;
import ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v256PublicKey;
import ru.meldator.crypto.gost3410.GostR3410ECParamSet;
import ru.meldator.crypto.gost3410.GostR3410ECPrivateKey;
import ru.meldator.crypto.gost3410.GostR3410ECPublicKey;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Keystore used for wrapping and unwrapping 256-bit secret key of encrypting
 * with 64-bit block cipher. Master-keys are DH(Diffie-Hellman)-agreed by user
 * and sender private and public keys.
 * 
 */
public abstract class Gost28147KeyTransportSpi<T extends GostR3410ECParamSet>
        extends KeyStoreSpi {
    /**
     * Holds at most the single entry "key": engineSetKeyEntry rejects every other alias, and
     * engineLoad writes only that alias.
     */
    private final Map<String, SecretKey> aliasKeyMap = new HashMap<String, SecretKey>();

    /**
     * Algorithm name passed to KeyAgreement.getInstance on both the packing and the unpacking
     * path.
     */
    private final String keyAgreementAlgorithm;
    /**
     * Parameter set used for wrapping on store, and written into the packed data as an OID;
     * unpacking uses the OID it reads from the data, not this field.
     */
    private final Gost28147ParamSet cipherParamSet;
    /**
     * Runtime type checks: engineLoad accepts only user private keys of privateKeyClass, and
     * engineStore accepts only receiver public keys of publicKeyClass.
     */
    private final Class<? extends GostR3410ECPrivateKey<T>> privateKeyClass;
    private final Class<? extends GostR3410ECPublicKey<T>> publicKeyClass;

    public Gost28147KeyTransportSpi(String keyAgreementAlgorithm,
            Gost28147ParamSet cipherParamSet,
            Class<? extends GostR3410ECPrivateKey<T>> privateKeyClass,
            Class<? extends GostR3410ECPublicKey<T>> publicKeyClass) {
        this.keyAgreementAlgorithm = keyAgreementAlgorithm;
        this.cipherParamSet = cipherParamSet;
        this.privateKeyClass = privateKeyClass;
        this.publicKeyClass = publicKeyClass;
    }

    /**
     * Variant for GOST R 34.10-2001 keys: agreement GOST3410-2001DH, wrap parameters CryptoPro_A,
     * and one-time sender pairs from the GOST3410-2001 generator.
     */
    @ExcludeObfuscation
    public static final class Gost341001 extends
            Gost28147KeyTransportSpi<GostR341001ParamSet> {
        Gost341001() {
            super("GOST3410-2001DH", Gost28147ParamSet.CryptoPro_A,
                    GostR341001PrivateKey.class, GostR341001PublicKey.class);
        }

        @Override
        protected final KeyPair generateKeyPair(GostR341001ParamSet paramSet)
                throws Exception {
            KeyPairGenerator generator = KeyPairGenerator
                    .getInstance("GOST3410-2001");
            generator.initialize(new GostR341001KeyPairGeneratorParameterSpec(
                    paramSet));
            return generator.generateKeyPair();
        }
    }

    /**
     * Variant for GOST R 34.10-2012 256-bit keys: agreement GOST3410-2012-256DH, wrap parameters
     * TC26_Z, and one-time sender pairs from the GOST3410-2012-256 generator.
     */
    @ExcludeObfuscation
    public static final class Gost341012v256 extends
            Gost28147KeyTransportSpi<GostR341012v256ParamSet> {
        Gost341012v256() {
            super("GOST3410-2012-256DH", Gost28147ParamSet.TC26_Z,
                    GostR341012v256PrivateKey.class,
                    GostR341012v256PublicKey.class);
        }

        @Override
        protected final KeyPair generateKeyPair(GostR341012v256ParamSet paramSet)
                throws Exception {
            KeyPairGenerator generator = KeyPairGenerator
                    .getInstance("GOST3410-2012-256");
            generator
                    .initialize(new GostR341012v256KeyPairGeneratorParameterSpec(
                            paramSet));
            return generator.generateKeyPair();
        }
    }

    /**
     * Creates the one-time sender key pair that engineStore needs when no user private key is
     * supplied; paramSet is taken from the receiver's public key, so both keys share a curve.
     */
    protected abstract KeyPair generateKeyPair(T paramSet) throws Exception;

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Returns null for any alias other than "key", or before a key was set or loaded; the
        // password is not used.
        return aliasKeyMap.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
            Certificate[] chain) throws KeyStoreException {
        // Only the alias "key" and secret keys are accepted, because engineStore always packs
        // aliasKeyMap.get("key"); the password and chain are ignored.
        if (!"key".equals(alias))
            throw new IllegalArgumentException("alias should be \"key\"");
        if (!(key instanceof SecretKey))
            throw new IllegalArgumentException("key should be SecretKey");
        aliasKeyMap.put(alias, (SecretKey) key);

    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
            Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias)
            throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Copies the key set into a Vector, so the returned enumeration is a snapshot that later
        // puts do not change.
        return new Vector<String>(aliasKeyMap.keySet()).elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return aliasKeyMap.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return aliasKeyMap.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        // Same result as engineContainsAlias, because every stored entry is a secret key.
        return aliasKeyMap.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Only this load parameter type carries the packed bytes, the user private key and the
        // candidate sender keys that unpacking needs; any other type, including null, is rejected.
        if (!(param instanceof Gost28147KeyTransportLoadParameter))
            throw new IllegalArgumentException(String.format(
                    "Wrong parameter type. Expected type: %s",
                    Gost28147KeyTransportLoadParameter.class.getName()));
        Gost28147KeyTransportLoadParameter loadParam = (Gost28147KeyTransportLoadParameter) param;

        PrivateKey userPrivateKey = loadParam.getUserPrivateKey();
        // Checked before any decoding, so a key of the other GOST variant is refused here rather
        // than failing inside KeyAgreement.
        if (!privateKeyClass.isInstance(userPrivateKey))
            throw new IllegalArgumentException("Unsupported user private key!");

        byte[] packedKey = loadParam.getPackedKey();
        PublicKey[] senderPublicKeys = loadParam.getSenderPublicKeys();
        SecretKey secretKey;
        // Any parse, agreement or unwrap failure becomes an IOException, and the put below is then
        // skipped, so a previously held key stays in place.
        try {
            secretKey = unpackKey(packedKey, userPrivateKey, senderPublicKeys);
        } catch (Exception e) {
            throw new IOException(e);
        }

        aliasKeyMap.put("key", secretKey);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new UnsupportedOperationException(
                "Use engineLoad(Gost28147KeyTransportLoadParameter)");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException(
                "Use engineStore(Gost28147KeyTransportStoreParameter)");
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {
        if (!(param instanceof Gost28147KeyTransportStoreParameter))
            throw new IllegalArgumentException(String.format(
                    "Wrong parameter type. Expected type: %s",
                    Gost28147KeyTransportStoreParameter.class.getName()));
        Gost28147KeyTransportStoreParameter storeParam = (Gost28147KeyTransportStoreParameter) param;

        PublicKey receiverPublicKey = storeParam.getReceiverPublicKey();
        if (!publicKeyClass.isInstance(receiverPublicKey))
            throw new IllegalArgumentException("Unsupported receiver public key!");

        // The receiver key has passed the publicKeyClass check, whose key classes are bound to T,
        // so its parameter set can be cast to T for generateKeyPair.
        @SuppressWarnings("unchecked")
        T paramSet = (T) ((GostR3410ECPublicKey<?>) receiverPublicKey).getParamSet();
        byte[] iv = storeParam.getIv();
        PrivateKey userPrivateKey = ((Gost28147KeyTransportStoreParameter) param)
                .getUserPrivateKey();
        PublicKey userPublicKey = ((Gost28147KeyTransportStoreParameter) param)
                .getUserPublicKey();
        // Without a user private key, a fresh pair is generated on the receiver's parameter set,
        // and its public half is the key embedded for the receiver; a supplied private key is used
        // together with the supplied public key as given.
        if (userPrivateKey == null)
            try {
                KeyPair keyPair = generateKeyPair(paramSet);
                userPrivateKey = keyPair.getPrivate();
                userPublicKey = keyPair.getPublic();
            } catch (Exception e) {
                throw new IOException(e);
            }
        try {
            // The packed bytes reach the caller through the store parameter rather than a stream;
            // aliasKeyMap must already hold "key" from engineSetKeyEntry or engineLoad.
            storeParam.setPackedKey(packKey(iv, aliasKeyMap.get("key"), userPrivateKey, userPublicKey,
                    receiverPublicKey));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Inverse of packKey: walks SEQUENCE { SEQUENCE { SEQUENCE { encrypted key, MAC }, [0] {
     * parameter OID, optional [0] sender public key, UKM } } } and unwraps with the sender key
     * found in the data or, if there is none, with each supplied candidate.
     */
    private SecretKey unpackKey(byte[] packedKey,
            PrivateKey userPrivateKey,
            PublicKey[] senderPublicKeys) throws Exception {
        Asn1Reader keyReader = new Asn1Reader(new ByteArrayInputStream(packedKey))
                .readConstructed(Asn1Tags.SEQUENCE_TAG);
        Asn1Reader ciruitReader = keyReader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        Asn1Reader wrappedKeyReader = ciruitReader
                .readConstructed(Asn1Tags.SEQUENCE_TAG);
        byte[] encryptedKey = wrappedKeyReader.readOctetString();
        byte[] macEncryptedKey = wrappedKeyReader.readOctetString();
        wrappedKeyReader.close();
        ObjectIdentifier encryptionParamOID = null;
        byte[] ukm = null;
        PublicKey senderPublicKey = null;
        Asn1Reader contextSpecificReader0 = ciruitReader.readConstructed(
                Asn1Tag.Type.CONTEXT, 0);
        try {
            encryptionParamOID = contextSpecificReader0
                    .readObjectIdentifier();
            // The embedded sender key is optional; when it is absent, senderPublicKey stays null
            // and the supplied candidates are tried further down.
            if (contextSpecificReader0.hasNext(Asn1Tag.Type.CONTEXT, 0)) {
                byte[] encodedSenderPublicKey = contextSpecificReader0
                        .readElement();
                // retag [0] as SEQUENCE to get a SubjectPublicKeyInfo encoding
                encodedSenderPublicKey[0] = 0x30;
                // The algorithm OID read from the encoding, as a string, is the name passed to
                // KeyFactory.getInstance.
                String senderPublicKeyAlgOID = getKeyAlgOID(
                        encodedSenderPublicKey).toString();
                X509EncodedKeySpec senderPublicKeySpec = new X509EncodedKeySpec(
                        encodedSenderPublicKey);
                Exception exception = null;
                // Providers are tried in preference order. One without the algorithm is skipped;
                // one that has it but fails to decode is remembered and the next is tried; the
                // first successful decode ends the loop.
                for (Provider provider : Security.getProviders()) {
                    try {
                        KeyFactory keyFactory = KeyFactory.getInstance(
                                senderPublicKeyAlgOID, provider);
                        senderPublicKey = keyFactory
                                .generatePublic(senderPublicKeySpec);
                        break;
                    } catch (NoSuchAlgorithmException e) {
                        continue;
                    } catch (Exception e) {
                        exception = e;
                    }
                }
                // The last failure is thrown only when some provider failed to decode the key; if
                // no provider knew the algorithm, control falls through to the candidate keys.
                if (senderPublicKey == null && exception != null)
                    throw exception;
            }
            // The UKM is read after the optional sender key, matching the order in which packKey
            // writes them.
            ukm = contextSpecificReader0.readOctetString();
        } finally {
            contextSpecificReader0.close();
        }
        if (senderPublicKey != null)
            return unwrap(userPrivateKey, ukm, senderPublicKey, encryptedKey, macEncryptedKey, encryptionParamOID);
        // Candidates are tried in order, and the first one whose unwrap does not throw gives the
        // result; if all of them fail, the last failure is thrown.
        Exception exception = null;
        for (PublicKey senderPublicKey0 : senderPublicKeys)
            try {
                return unwrap(userPrivateKey, ukm, senderPublicKey0, encryptedKey, macEncryptedKey, encryptionParamOID);
            } catch (Exception e) {
                exception = e;
            }
        throw exception;
    }

    private byte[] packKey(byte[] iv, SecretKey secretKey,
            PrivateKey userPrivateKey,
            PublicKey userPublicKey,
            PublicKey receiverPublicKey) throws Exception {
        KeyAgreement keyAgreement = KeyAgreement
                .getInstance(keyAgreementAlgorithm);
        // The caller's iv serves as the agreement's UKM here and as the wrap IV below.
        keyAgreement.init(userPrivateKey, new IvParameterSpec(iv));
        keyAgreement.doPhase(receiverPublicKey, true);
        SecretKey sharedSecret = keyAgreement
                .generateSecret("GOST28147-89");
        Cipher wrapper = Cipher.getInstance("GOST28147-89/ECB/NoPadding");
        wrapper.init(Cipher.WRAP_MODE, sharedSecret,
                new Gost28147CipherParameterSpec(cipherParamSet, iv));
        byte[] wrappedKey = wrapper.wrap(secretKey);

        // The wrap output is split at fixed offsets into UKM, encrypted key and MAC: bytes 0-7,
        // 8-39 and 40-43, for 8+32+4 = 44 bytes in all.
        byte[] ukm = new byte[8];
        byte[] encryptedKey = new byte[32];
        byte[] macEncryptedKey = new byte[4];

        System.arraycopy(wrappedKey, 0, ukm, 0, ukm.length);
        System.arraycopy(wrappedKey, ukm.length, encryptedKey, 0,
                encryptedKey.length);
        System.arraycopy(wrappedKey,
                ukm.length + encryptedKey.length,
                macEncryptedKey,
                0,
                macEncryptedKey.length);

        byte[] senderPublicKey = userPublicKey.getEncoded();
        // getEncoded gives a SubjectPublicKeyInfo whose first byte is the SEQUENCE tag 0x30.
        // Replacing it with 0xa0, the constructed context tag [0], turns it into the optional [0]
        // element that unpackKey detects and changes back to 0x30.
        senderPublicKey[0] = (byte) 0xa0;

        return packKey(encryptedKey, macEncryptedKey, senderPublicKey, ukm);
    }

    /**
     * Writes the nested structure that unpackKey reads; writers are closed innermost first, and
     * the finally blocks still close the two outer writers if an inner write throws.
     */
    private byte[] packKey(byte[] encryptedKey, byte[] macEncryptedKey,
            byte[] senderPublicKey, byte[] ukm) throws Exception {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        Asn1Writer key = null, ciruit = null, keyTransport = null, encryptedKeyAndMAC = null, contextSpecificWriter0 = null;
        key = new Asn1Writer(byteOut);
        try {
            ciruit = key.writeConstructed(Asn1Tags.SEQUENCE_TAG);
            try {
                keyTransport = ciruit
                        .writeConstructed(Asn1Tags.SEQUENCE_TAG);
                encryptedKeyAndMAC = keyTransport
                        .writeConstructed(Asn1Tags.SEQUENCE_TAG);
                encryptedKeyAndMAC.writeOctetString(encryptedKey);
                encryptedKeyAndMAC.writeOctetString(macEncryptedKey);
                encryptedKeyAndMAC.close();
                contextSpecificWriter0 = keyTransport.writeConstructed(
                        Asn1Tag.Type.CONTEXT, 0);
                // The OID of this instance's parameter set travels with the data, so unpackKey can
                // rebuild the same cipher parameters.
                contextSpecificWriter0
                        .writeObjectIdentifier(cipherParamSet.getIdentifier());
                contextSpecificWriter0.writeElement(senderPublicKey);
                contextSpecificWriter0.writeOctetString(ukm);
                contextSpecificWriter0.close();
                keyTransport.close();
            } finally {
                ciruit.close();
            }
        } finally {
            key.close();
        }
        return byteOut.toByteArray();
    }

    /**
     * Reads the outer SEQUENCE of a SubjectPublicKeyInfo encoding and returns the OID of the
     * AlgorithmIdentifier built from its content.
     */
    private ObjectIdentifier getKeyAlgOID(byte[] encodedSenderPublicKey)
            throws Exception {
        Asn1Reader spkiReader = new Asn1Reader(new ByteArrayInputStream(
                encodedSenderPublicKey));
        try {
            Asn1Reader algorithmReader = spkiReader
                    .readConstructed(Asn1Tags.SEQUENCE_TAG);
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
                    algorithmReader);
            // Skips the remaining content, such as the key bit string, so the reader is fully
            // consumed before close.
            while (algorithmReader.hasNext())
                algorithmReader.skipElement();
            algorithmReader.close();
            return algorithmIdentifier.getIdentifier();
        } finally {
            spkiReader.close();
        }
    }

    private SecretKey unwrap(PrivateKey userPrivateKey,
            byte[] ukm,
            PublicKey senderPublicKey,
            byte[] encryptedKey,
            byte[] macEncryptedKey,
            ObjectIdentifier encryptionParamOID) throws Exception {
        KeyAgreement keyAgreement = KeyAgreement
                .getInstance(keyAgreementAlgorithm);
        // The UKM stored in the data is fed to the agreement, just as the packing side used the
        // caller's iv.
        keyAgreement.init(userPrivateKey, new IvParameterSpec(ukm));
        keyAgreement.doPhase(senderPublicKey, true);
        SecretKey masterKey = keyAgreement
                .generateSecret("GOST28147-89");
        // Rebuilds the single buffer that packKey split apart, in the order UKM, encrypted key,
        // MAC, for example 8+32+4 = 44 bytes.
        byte[] wrappedKey = new byte[ukm.length + encryptedKey.length
                + macEncryptedKey.length];
        System.arraycopy(ukm, 0, wrappedKey, 0, ukm.length);
        System.arraycopy(encryptedKey, 0,
                wrappedKey, ukm.length,
                encryptedKey.length);
        System.arraycopy(macEncryptedKey, 0,
                wrappedKey, ukm.length + encryptedKey.length,
                macEncryptedKey.length);
        Cipher unwrapper = Cipher
                .getInstance("GOST28147-89/ECB/NoPadding");
        // The cipher parameters come from the OID carried in the data, not from cipherParamSet.
        unwrapper.init(Cipher.UNWRAP_MODE, masterKey,
                new Gost28147CipherParameterSpec(encryptionParamOID));
        return (SecretKey) unwrapper.unwrap(wrappedKey,
                "GOST28147-89",
                Cipher.SECRET_KEY);
    }
}
