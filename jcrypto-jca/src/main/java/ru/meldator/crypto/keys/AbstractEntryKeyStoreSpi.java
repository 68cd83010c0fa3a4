/*
 * Maps the JCA KeyStoreSpi calls onto entries that a subclass stores, lists and deletes through
 * four hooks, so this class holds no entry state of its own. The read methods ask getEntry or walk
 * entries(), keeping only entries whose isPresent is true for sizes, aliases and certificate
 * lookups. Key writes build a container entry whose key is wrapped under a KEK. That KEK is either
 * derived from a password by PBKDF2, with a check value stored beside it, or supplied directly in
 * a ViPNetKeyProtectionParameter. Reading a key needs the same route: the password path re-derives
 * the KEK and compares the check value before unwrapping.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost28147.Gost28147PBKDF2KeySpec;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR3410ECPrivateKey;
import ru.meldator.crypto.gost3410.GostR3410ECPublicKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.PKCSObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * A key store of container entries kept by a subclass through four hooks. Keys are protected with
 * a password (PBKDF2 KEK, checked with {@link ViPNetContainerKeyStoreSpi3#passwordCheck}) or with a
 * {@link ViPNetKeyProtectionParameter}. The stream load and store are the subclass's.
 */
abstract class AbstractEntryKeyStoreSpi extends KeyStoreSpi {

    /**
     * Used only when storing a new password-protected key; reading uses the iteration count
     * recorded in the entry.
     */
    private static final int ITERATIONS = 2000;
    /**
     * PRF written into new PBKDF2 parameters; engineGetKey takes the PRF from the stored
     * parameters instead.
     */
    private static final ObjectIdentifier PRF = TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512;

    /** All entries, absent ones included. */
    abstract Iterator<? extends ViPNetEntry> entries();

    /** The entry under the alias, {@link ViPNetEntry#EMPTY} if none. */
    abstract ViPNetEntry getEntry(String alias);

    /**
     * Every set method ends here with a newly built entry carrying the same alias.
     */
    abstract void setEntry(String alias, ViPNetEntry entry) throws KeyStoreException;

    /**
     * engineDeleteEntry passes the alias straight through, so any checks for unknown aliases
     * belong to the subclass.
     */
    abstract void deleteEntry(String alias);

    /**
     * Walks the whole iterator on every call, so size, alias listing and certificate lookup cost
     * one pass over all entries, absent ones included; order follows entries().
     */
    private List<ViPNetEntry> presentEntries() {
        List<ViPNetEntry> result = new ArrayList<ViPNetEntry>();
        for (Iterator<? extends ViPNetEntry> it = entries(); it.hasNext();) {
            ViPNetEntry entry = it.next();
            if (entry.isPresent())
                result.add(entry);
        }
        return result;
    }

    @Override
    public int engineSize() {
        return presentEntries().size();
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<String>();
        for (ViPNetEntry entry : presentEntries())
            aliases.add(entry.getAlias());
        return Collections.enumeration(aliases);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // A null chain, as for certificate-only or empty entries, yields null rather than an empty
        // array.
        Certificate[] chain = getEntry(alias).getCertificateChain();
        if (chain == null)
            return null;
        Certificate[] result = new Certificate[chain.length];
        // Each element is cast to X509Certificate, then wrapped, so callers get
        // JCryptoX509Certificate objects instead of the stored ones.
        for (int i = 0; i < result.length; i++)
            result[i] = new JCryptoX509Certificate((X509Certificate) chain[i]);
        return result;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Returns the alias of the first present entry in iteration order whose certificate equals
        // cert; a null cert matches nothing and gives null.
        for (ViPNetEntry entry : presentEntries()) {
            if (cert != null && cert.equals(entry.getCertificate()))
                return entry.getAlias();
        }
        return null;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return getEntry(alias).isPresent();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // The entry's last-modified date is reported as the creation date.
        return getEntry(alias).getLastModified();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        deleteEntry(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return getEntry(alias).isKeyEntry();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return getEntry(alias).containsCertificate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return getEntry(alias).getCertificate();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        setEntry(alias, new CertificateStoreEntry(alias, cert));
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        // Entries that are not key entries give null, not an exception, as KeyStoreSpi allows.
        ViPNetEntry entry = getEntry(alias);
        if (!entry.isKeyEntry())
            return null;
        ViPNetKeyInfoRecord kekInfo = ((ViPNetStoreKeyEntry) entry).getContainerEntry().getInfo().getDefenceKeyInfo();
        // Only entries whose KEK record names PBKDF2 can be opened with a password; entries stored
        // through a ViPNetKeyProtectionParameter need engineGetEntry.
        AlgorithmIdentifier algorithm = kekInfo == null ? null : kekInfo.getAlgorithm();
        if (algorithm == null || !PKCSObjectIdentifiers.id_PBKDF2.equals(algorithm.getIdentifier()))
            throw new UnrecoverableKeyException("the entry is not protected with a password");
        Gost28147SecretKey kek;
        try {
            // Salt, iteration count and PRF all come from the stored parameters, so keys written
            // with other settings still open.
            Pbkdf2Parameters parameters = new Pbkdf2Parameters(algorithm);
            kek = passwordKey(password, parameters.getSalt(), parameters.getIterationCount(), parameters.getPrf(),
                    ViPNetRandom.getViPNetRandom());
        } catch (IOException | RuntimeException e) {
            // UnrecoverableKeyException has no cause constructor, so the cause is attached through
            // initCause and the result cast back.
            throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
        }
        // The check value stored at write time is recomputed from the re-derived KEK and the
        // password; any mismatch stops before an unwrap with the wrong key is tried.
        if (!MessageDigest.isEqual(kekInfo.getKeyUID(), ViPNetContainerKeyStoreSpi3.passwordCheck(kek, password)))
            throw new UnrecoverableKeyException("Wrong password");
        return entry.getKey(kek);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // The random source is taken from the key itself, so only the two supported key types can
        // be stored this way.
        ViPNetRandom random;
        if (key instanceof Gost28147SecretKey)
            random = ((Gost28147SecretKey) key).getRandom();
        else if (key instanceof GostR3410ECPrivateKey)
            random = ((GostR3410ECPrivateKey<?>) key).getRandom();
        else
            throw new KeyStoreException("unsupported key " + key);
        // A fresh 32-byte salt per call means storing the same key twice gives different KEKs.
        byte[] salt = new byte[32];
        random.nextSessionBytes(salt);
        Gost28147SecretKey kek;
        AlgorithmIdentifier algorithm;
        try {
            kek = passwordKey(password, salt, ITERATIONS, PRF, random);
            // Records salt, iteration count, a 32-byte key length and the PRF so engineGetKey can
            // repeat the derivation exactly.
            algorithm = new Pbkdf2Parameters(salt, ITERATIONS, 32, PRF).toAlgorithmIdentifier();
        } catch (IOException | RuntimeException e) {
            throw new KeyStoreException(e);
        }
        ViPNetKeyInfoRecord kekInfo = new ViPNetKeyInfoRecord(kek, 0x400, 0x8051, true);
        kekInfo.setAlgorithm(algorithm);
        // The stored key UID doubles as the password check value that engineGetKey compares.
        kekInfo.setKeyUID(ViPNetContainerKeyStoreSpi3.passwordCheck(kek, password));
        setKey(alias, key, kek, kekInfo, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        List<ViPNetContainerEntry> entries;
        try {
            // The bytes must parse as a container holding exactly one entry; zero or several are
            // rejected. The chain argument is not used.
            entries = new ViPNetContainer(new ByteArrayInputStream(key)).getEntries();
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException("{key} is not a ViPNet container", e);
        }
        if (entries.size() != 1)
            throw new KeyStoreException("{key} is not a ViPNet container with a single entry");
        setEntry(alias, new ViPNetFileEntry(alias, System.currentTimeMillis(), entries.get(0)));
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // Other protection parameters fall back to the default KeyStoreSpi handling.
        if (!(param instanceof ViPNetKeyProtectionParameter))
            return super.engineGetEntry(alias, param);
        // The supplied KEK is used directly, with no password check; an entry that yields no key,
        // such as a certificate or empty entry, gives a null result.
        Key key = getEntry(alias).getKey(((ViPNetKeyProtectionParameter) param).getSecretKey());
        // A private key is returned with the chain from engineGetCertificateChain, so the
        // certificates are the wrapped copies.
        if (key instanceof PrivateKey)
            return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
        return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param) throws KeyStoreException {
        if (!(param instanceof ViPNetKeyProtectionParameter)) {
            super.engineSetEntry(alias, entry, param);
            return;
        }
        Gost28147SecretKey kek = ((ViPNetKeyProtectionParameter) param).getSecretKey();
        // Unlike the password path, this KEK record carries no PBKDF2 algorithm, so engineGetKey
        // rejects entries written here.
        ViPNetKeyInfoRecord kekInfo = new ViPNetKeyInfoRecord(kek, 64, ViPNetKeyInfoRecord.SECRET_KEY_TYPE, false);
        if (entry instanceof KeyStore.SecretKeyEntry)
            setKey(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), kek, kekInfo, null);
        else if (entry instanceof KeyStore.PrivateKeyEntry)
            setKey(alias, ((KeyStore.PrivateKeyEntry) entry).getPrivateKey(), kek, kekInfo,
                    ((KeyStore.PrivateKeyEntry) entry).getCertificateChain());
        else
            throw new KeyStoreException("entry type " + entry.getClass().getName()
                    + " can not be protected with ViPNetKeyProtectionParameter");
    }

    private void setKey(String alias, Key key, Gost28147SecretKey kek, ViPNetKeyInfoRecord kekInfo, Certificate[] chain)
            throws KeyStoreException {
        ViPNetContainerEntry entry;
        if (key instanceof Gost28147SecretKey) {
            Gost28147SecretKey secretKey = (Gost28147SecretKey) key;
            // Disposed keys are refused before any record is built from them.
            if (secretKey.isDisposed())
                throw new KeyStoreException("{key} is disposed");
            entry = new ViPNetContainerEntry(new ViPNetInfoRecord(new ViPNetKeyInfoRecord(secretKey), kekInfo), secretKey, kek);
        } else if (key instanceof GostR3410ECPrivateKey) {
            GostR3410ECPrivateKey<?> privateKey = (GostR3410ECPrivateKey<?>) key;
            if (privateKey.isDisposed())
                throw new KeyStoreException("{key} is disposed");
            // The public point as X then Y, each little-endian.
            GostR3410ECPublicKey<?> publicKey = privateKey.generatePublic();
            // Coordinate width in bytes from the parameter set's bit length: a 256-bit set gives
            // 32 bytes per coordinate, 64 in all; a 512-bit set gives 64 each, 128 in all.
            int length = privateKey.getParamSet().getLength() / 8;
            byte[] publicKeyBytes = new byte[2 * length];
            ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), publicKeyBytes, 0, length);
            ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), publicKeyBytes, length, length);
            // Only the first certificate of the chain is kept with the key; a null or empty chain
            // stores none.
            X509Certificate certificate = chain != null && chain.length != 0 ? (X509Certificate) chain[0] : null;
            entry = new ViPNetContainerEntry(new ViPNetInfoRecord(new ViPNetKeyInfoRecord(privateKey, certificate),
                    kekInfo, certificate, publicKeyBytes), privateKey, kek);
        } else {
            throw new KeyStoreException("unsupported key " + key);
        }
        // The entry is stamped with the current time whichever key type was stored.
        setEntry(alias, new ViPNetFileEntry(alias, System.currentTimeMillis(), entry));
    }

    private static Gost28147SecretKey passwordKey(char[] password, byte[] salt, int iterations, ObjectIdentifier prf,
            ViPNetRandom random) {
        // Runs PBKDF2 over the password with the given salt, count and PRF, and turns the derived
        // bytes into a GOST 28147 key bound to the given random source.
        return new Gost28147SecretKey(new Gost28147PBKDF2KeySpec(password, salt, iterations, prf).getKey(), random);
    }
}
