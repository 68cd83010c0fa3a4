/*
 * Exposes one key container as a java.security KeyStore with two fixed aliases: "key" holds a
 * container entry and "certificate" holds a certificate, either loaded with the key or taken from
 * the first element of a stored chain. engineLoad parses a stream into both slots, and engineStore
 * writes only the key slot back as a one-entry container. Password access derives a GOST 28147
 * key-encryption key (KEK) with PBKDF2, using the salt, iteration count and PRF kept in the
 * entry's defence key info. It checks that KEK against the stored key UID through passwordCheck
 * and then unwraps the key. The ViPNetKeyProtectionParameter path skips the password and takes the
 * KEK directly.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost28147.Gost28147PBKDF2KeySpec;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost28147.Gost28147SecretKeySpec;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341001PublicKey;
import ru.meldator.crypto.gost3410.GostR341012v256PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v256PublicKey;
import ru.meldator.crypto.gost3410.GostR341012v512PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v512PublicKey;
import ru.meldator.crypto.gost3410.GostR3410ECPrivateKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.PKCSObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public final class ViPNetContainerKeyStoreSpi3 extends KeyStoreSpi {

  /**
   * Only alias under which a key can be stored; getEntry and setEntry know no other key alias.
   */
  public static final String KEY = "key";
  /**
   * Only alias for the standalone certificate slot.
   */
  public static final String CERTIFICATE = "certificate";

  /**
   * Key slot. EmptyKeyStoreEntry.INSTANCE marks it empty, so the field is never null and callers
   * test exists() instead.
   */
  private KeyStoreEntry keyEntry = EmptyKeyStoreEntry.INSTANCE;
  /**
   * Certificate slot. setEntry also fills it from the first chain element when a key with a chain
   * is stored.
   */
  private KeyStoreEntry certificateEntry = EmptyKeyStoreEntry.INSTANCE;

  @Override
  public int engineSize() {
    // Counts existing slots, so the result is 0, 1 or 2.
    int size = 0;
    for (Iterator<? extends KeyStoreEntry> iter = entries(); iter.hasNext(); ) {
      KeyStoreEntry entry = iter.next();
      if (entry.exists()) {
        size += 1;
      }
    }
    return size;
  }

  @Override
  public Enumeration<String> engineAliases() {
    // Lazy enumeration that skips empty slots. entries() captures the slot values at creation, so
    // later changes to the store are not seen by this enumeration.
    return new Enumeration<String>() {
      private Iterator<? extends KeyStoreEntry> remainingEntries = entries();
      private KeyStoreEntry currentEntry;

      // Buffers the next existing slot if none is held and returns it. With removeCurrent it also
      // consumes that slot, so hasMoreElements can be called repeatedly without skipping an alias.
      private KeyStoreEntry nextExisting(boolean removeCurrent) {
        while (currentEntry == null && remainingEntries.hasNext()) {
          KeyStoreEntry entry = remainingEntries.next();
          if (entry.exists()) {
            currentEntry = entry;
          }
        }
        KeyStoreEntry result = currentEntry;
        if (removeCurrent) {
          if (currentEntry == null) {
            // Calling nextElement after the last alias throws, as the Enumeration contract
            // requires.
            throw new NoSuchElementException();
          }
          currentEntry = null;
        }
        return result;
      }

      @Override
      public boolean hasMoreElements() {
        return nextExisting(false) != null;
      }

      @Override
      public String nextElement() {
        return nextExisting(true).getAlias();
      }
    };
  }

  @Override
  public Certificate[] engineGetCertificateChain(String alias) {
    Certificate[] chain = getEntry(alias).getCertificateChain();
    // A null chain is passed on as null rather than as an empty array.
    if (chain == null) {
      return null;
    }
    Certificate[] result = new Certificate[chain.length];
    for (int i = 0; i < result.length; i++) {
      // Each element is cast to X509Certificate and wrapped in a JCryptoX509Certificate, so a
      // chain holding another certificate type fails here with ClassCastException.
      X509Certificate cert = (X509Certificate) chain[i];
      result[i] = new JCryptoX509Certificate(cert);
    }
    return result;
  }

  @Override
  public String engineGetCertificateAlias(Certificate certificate) {
    if (certificate == null) {
      return null;
    }
    // Scans the slots in the order key, then certificate, and returns the first match. When both
    // slots hold an equal certificate, "key" is returned.
    for (Iterator<? extends KeyStoreEntry> iter = entries(); iter.hasNext(); ) {
      KeyStoreEntry entry = iter.next();
      if (entry.exists()) {
        if (certificate.equals(entry.getCertificate())) {
          return entry.getAlias();
        }
      }
    }
    return null;
  }

  @Override
  public boolean engineContainsAlias(String alias) {
    return getEntry(alias).exists();
  }

  @Override
  public Date engineGetCreationDate(String alias) {
    return getEntry(alias).getCreationDate();
  }

  @Override
  public void engineDeleteEntry(String alias) {
    // Deleting any alias clears the certificate slot; only "key" also clears the key slot (see
    // deleteEntry).
    deleteEntry(alias);
  }

  // Key entries

  @Override
  public boolean engineIsKeyEntry(String alias) {
    // Delegates to whichever slot the alias names; unknown aliases go to the shared empty entry.
    return getEntry(alias).containsKey();
  }

  @Override
  public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
    // An alias that holds no key gives null, as KeyStore.getKey specifies.
    if (!engineIsKeyEntry(alias)) {
      return null;
    }
    // The cast relies on the key slot holding a ViPNetStoreKeyEntry, the only kind that setKey,
    // engineSetKeyEntry and engineLoad put there.
    ViPNetStoreKeyEntry keyEntry = (ViPNetStoreKeyEntry) getEntry(alias);
    ViPNetContainerEntry containerEntry = keyEntry.getContainerEntry();
    ViPNetInfoRecord info = containerEntry.getInfo();
    ViPNetKeyInfoRecord defenceKeyInfo = info.getDefenceKeyInfo();
    // The defence key info describes how the KEK protecting this entry was derived. Without it the
    // password cannot be turned into a KEK.
    if (defenceKeyInfo == null) {
      throw new IllegalArgumentException("Kek info not found");
    }
    Gost28147SecretKey kek;
    byte[] keyUID;
    AlgorithmIdentifier algor = defenceKeyInfo.getAlgorithm();
    // Only PBKDF2-protected entries can be opened with a password. Any other algorithm, or none at
    // all, is rejected with IllegalArgumentException.
    if (algor != null &&
        PKCSObjectIdentifiers.id_PBKDF2.equals(algor.getIdentifier())) {
      try {
        keyUID = defenceKeyInfo.getKeyUID();
        // KeyIdScope is entered with the hex key UID for derivation and checking. The finally
        // block exits it with the same value on every path, including failures.
        KeyIdScope.enter(Hex.encode(keyUID));
        // Salt, iteration count and PRF are read back from the stored algorithm identifier. They
        // must match what engineSetKeyEntry wrote, or the derived KEK differs.
        Pbkdf2Parameters pbkdf2Parameters = new Pbkdf2Parameters(algor);
        byte[] salt = pbkdf2Parameters.getSalt();
        int iterationCount = pbkdf2Parameters.getIterationCount();
        ObjectIdentifier prf = pbkdf2Parameters.getPrf();
        Gost28147SecretKeySpec pbkdf2KeySpec = new Gost28147PBKDF2KeySpec(password, salt, iterationCount, prf);
        kek = new Gost28147SecretKey(pbkdf2KeySpec.getKey(), ViPNetRandom.getViPNetRandom());
        // The first 32 bytes of the password check are compared in constant time with the stored
        // UID, the value engineSetKeyEntry saved. A wrong password gives a different KEK and so a
        // mismatch.
        byte[] result = passwordCheck(kek, password);
        if (!MessageDigest.isEqual(keyUID, Arrays.copyOf(result, 32))) {
          throw new UnrecoverableKeyException("Wrong password");
        }
      } catch (Exception ex) {
        // Every failure, including the wrong-password exception just above, becomes a new
        // UnrecoverableKeyException with the original as its cause. The detail is therefore
        // reachable only through getCause.
        UnrecoverableKeyException unrecoverableKeyException =
            new UnrecoverableKeyException();
        unrecoverableKeyException.initCause(ex);
        throw unrecoverableKeyException;
      } finally {
        KeyIdScope.exit(Hex.encode(defenceKeyInfo.getKeyUID()));
      }
    } else {
      throw new IllegalArgumentException("Not a ViPNetContainer v.2");
    }
    // With the KEK verified, getKey unwraps the key from the key slot.
    return getKey(alias, kek);
  }

  @Override
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
    // A fresh 32-byte salt per call, drawn from the key's own random source, so storing the same
    // key twice yields a different KEK and UID.
    byte[] salt = new byte[32];
    ViPNetRandom random;
    // Only GOST 28147 secret keys and GOST R 34.10 EC private keys provide the random source used
    // here. Other keys, and a null key, end in IllegalArgumentException before setKey's own checks
    // run.
    if (key instanceof Gost28147SecretKey) {
      random = ((Gost28147SecretKey) key).getRandom();
    } else if (key instanceof GostR3410ECPrivateKey) {
      random = ((GostR3410ECPrivateKey) key).getRandom();
    } else {
      throw new IllegalArgumentException("Unsupported key: " + key);
    }
    random.nextSessionBytes(salt);
    // Fixed PBKDF2 parameters: 2000 iterations, a 32-byte derived key and HMAC GOST R
    // 34.11-2012-512 as PRF. toAlgorithmIdentifier records them so engineGetKey can repeat the
    // derivation.
    int iterationCount = 2_000;
    int dklen = 32;
    ObjectIdentifier prf = TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512;
    AlgorithmIdentifier algor;
    Gost28147SecretKey kek;
    Pbkdf2Parameters pbkdf2Parameters = new Pbkdf2Parameters(salt, iterationCount, dklen, prf);
    try {
      Gost28147SecretKeySpec pbkdf2KeySpec = new Gost28147PBKDF2KeySpec(password, salt, iterationCount, prf);
      kek = new Gost28147SecretKey(pbkdf2KeySpec.getKey(), random);
      algor = pbkdf2Parameters.toAlgorithmIdentifier();
    } catch (Exception ex) {
      throw new KeyStoreException(ex.getMessage());
    }
    ViPNetKeyInfoRecord defenceKeyInfo = new ViPNetKeyInfoRecord(kek, 1024, 0x8051, true);
    // Setting the PBKDF2 identifier is what lets engineGetKey accept this entry later.
    defenceKeyInfo.setAlgorithm(algor);
    // The stored key UID is the first 32 bytes of the password check under the new KEK, the same
    // value engineGetKey recomputes and compares.
    byte[] result = passwordCheck(kek, password);
    defenceKeyInfo.setKeyUID(Arrays.copyOf(result, 32));
    setKey(alias, key, kek, defenceKeyInfo, chain);
  }

  @Override
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
    if (alias == null) {
      throw new KeyStoreException("{alias} is null");
    } else if (key == null) {
      throw new KeyStoreException("{key} is null");
    }

    // Try parse a ViPNet container
    ByteArrayInputStream keyIn = new ByteArrayInputStream(key);
    ViPNetContainer container;
    try {
      container = new ViPNetContainer(keyIn);
    } catch (IOException | CertificateException ex) {
      throw new KeyStoreException("{key} is not a ViPNet container");
    }

    List<ViPNetContainerEntry> entries = container.getEntries();
    if (entries.size() != 1) {
      throw new KeyStoreException("{key} is not a ViPNet container with a single entry");
    }
    ViPNetStoreKeyEntry entry = new ViPNetStoreKeyEntry(alias, entries.get(0));

    // setEntry still enforces the alias rules. Under "key" it also replaces the certificate slot
    // with chain[0] when the entry has a chain.
    setEntry(alias, entry);
  }

  // Certificate entries

  @Override
  public boolean engineIsCertificateEntry(String alias) {
    return getEntry(alias).containsCertificate();
  }

  @Override
  public Certificate engineGetCertificate(String alias) {
    return getEntry(alias).getCertificate();
  }

  @Override
  public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
    if (alias == null) {
      throw new KeyStoreException("{alias} is null");
    }
    if (certificate == null) {
      throw new KeyStoreException("{certificate} is null");
    }
    // Passed through setEntry, which refuses this entry under "key" unless it reports containing a
    // key.
    setEntry(alias, new CertificateStoreEntry(alias, certificate));
  }

  @Override
  public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
    // A ViPNetKeyProtectionParameter carries the KEK itself, so password derivation and the UID
    // check are skipped.
    if (protParam instanceof ViPNetKeyProtectionParameter) {
      // getKey returns null for an alias without a key. A null key matches none of the branches
      // below and reaches the AssertionError.
      Key key = getKey(alias, ((ViPNetKeyProtectionParameter) protParam).getSecretKey());
      if (key instanceof Gost28147SecretKey) {
        return new KeyStore.SecretKeyEntry((Gost28147SecretKey) key);
      }
      if (key instanceof PrivateKey) {
        // Private keys are paired with the wrapped chain from engineGetCertificateChain; secret
        // keys get no chain.
        Certificate[] chain = engineGetCertificateChain(alias);
        if (key instanceof GostR341001PrivateKey) {
          return new KeyStore.PrivateKeyEntry((GostR341001PrivateKey) key, chain);
        }
        if (key instanceof GostR341012v256PrivateKey) {
          return new KeyStore.PrivateKeyEntry((GostR341012v256PrivateKey) key, chain);
        }
        if (key instanceof GostR341012v512PrivateKey) {
          return new KeyStore.PrivateKeyEntry((GostR341012v512PrivateKey) key, chain);
        }
      }
      throw new AssertionError(key);
    }

    // Other protection parameters go to KeyStoreSpi's default, which handles password protection
    // through engineGetKey and engineGetCertificateChain.
    return super.engineGetEntry(alias, protParam);
  }

  @Override
  public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
      throws KeyStoreException {
    if (protParam instanceof ViPNetKeyProtectionParameter) {
      Gost28147SecretKey kek = ((ViPNetKeyProtectionParameter) protParam).getSecretKey();
      // Unlike engineSetKeyEntry, no PBKDF2 algorithm or key UID is set on this record here; the
      // supplied KEK is used directly to protect the key.
      ViPNetKeyInfoRecord defenceKeyInfo = new ViPNetKeyInfoRecord(kek, 64, ViPNetKeyInfoRecord.SECRET_KEY_TYPE, false);
      if (entry instanceof KeyStore.SecretKeyEntry) {
        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) entry;
        setKey(alias, keyEntry.getSecretKey(), kek, defenceKeyInfo, null);
      } else if (entry instanceof KeyStore.PrivateKeyEntry) {
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
        setKey(alias, keyEntry.getPrivateKey(), kek, defenceKeyInfo, keyEntry.getCertificateChain());
      } else {
        throw new KeyStoreException(String.format(
            "entry type %s can not be protected with ViPNetKeyProtectionParameter",
            entry.getClass().getName()));
      }
    } else {
      super.engineSetEntry(alias, entry, protParam);
    }
  }

  // I/O methods

  @Override
  public void engineLoad(InputStream stream, char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException {
    // Loading always resets both slots. A null stream leaves the store empty, as
    // KeyStore.load(null, ...) expects.
    keyEntry = EmptyKeyStoreEntry.INSTANCE;
    certificateEntry = EmptyKeyStoreEntry.INSTANCE;
    if (stream == null) {
      return;
    }

    // Keys stay wrapped after loading. The password matters only later, when engineGetKey derives
    // the KEK.
    ViPNetContainer container = new ViPNetContainer(stream);
    // Only the first container entry is exposed, under "key". Further entries cannot be reached
    // through this store, and engineStore writes back only that one.
    if (!container.getEntries().isEmpty()) {
      keyEntry = new ViPNetStoreKeyEntry(KEY, container.getEntries().get(0));
      // The certificate slot is filled only when the first entry's info carries a certificate.
      // Otherwise it stays empty from the reset above.
      if(container.getEntries().get(0).getInfo().getCertificate() != null){
        certificateEntry = new CertificateStoreEntry(CERTIFICATE,
            container.getEntries().get(0).getInfo().getCertificate());
      }
    }
  }

  @Override
  public void engineStore(OutputStream stream, char[] password) throws IOException,
      NoSuchAlgorithmException, CertificateException {
    // Unlike engineLoad, a null stream is refused here.
    if (stream == null) {
      throw new IllegalArgumentException("{stream} is null");
    }

    // A store holding only a certificate also fails this check, because only the key slot is
    // written.
    if (!keyEntry.exists()) {
      throw new IllegalStateException("store is empty");
    }

    ViPNetContainer container = new ViPNetContainer();
    // The cast relies on the key slot holding a ViPNetStoreKeyEntry. The certificate slot is not
    // written as its own entry.
    container.getEntries().add(((ViPNetStoreKeyEntry) keyEntry).getContainerEntry());
    container.write(stream);
  }

  // Internal methods for accessing entries

  private Iterator<? extends KeyStoreEntry> entries() {
    // The two slots in fixed order, key then certificate. engineAliases and
    // engineGetCertificateAlias return results in this order.
    List<? extends KeyStoreEntry> entries = Arrays.asList(
        keyEntry,
        certificateEntry
    );
    return entries.iterator();
  }

  /**
   * Any alias other than the two constants, including null, gets the shared empty entry.
   */
  private KeyStoreEntry getEntry(String alias) {
    if (KEY.equals(alias)) {
      return keyEntry;
    } else if (CERTIFICATE.equals(alias)) {
      return certificateEntry;
    } else {
      return EmptyKeyStoreEntry.INSTANCE;
    }
  }

  /**
   * Rules: the alias must be "key" or "certificate", and an entry under "key" must contain a key.
   */
  private void setEntry(String alias, KeyStoreEntry entry) throws KeyStoreException {
    // The key-content check runs before the alias check, so a non-key entry under "key" reports
    // that error rather than the alias error.
    if (KEY.equals(alias) && !entry.containsKey()) {
      throw new KeyStoreException("non-key entries are not supported");
    }
    if (!KEY.equals(alias) && !CERTIFICATE.equals(alias)) {
      throw new KeyStoreException("alias must be \"key\" or \"certificate\"");
    }

    if (KEY.equals(alias)) {
      keyEntry = entry;

      // Storing a key with a chain replaces the certificate slot with chain[0]. With a null or
      // empty chain, the previous certificate slot is left as it was.
      Certificate[] chain = entry.getCertificateChain();
      if (chain == null || chain.length == 0) {
        return;
      }

      certificateEntry = new CertificateStoreEntry(CERTIFICATE, chain[0]);
    } else {
      // Under "certificate" any entry kind is accepted, including a key entry from
      // engineSetKeyEntry.
      certificateEntry = entry;
    }
  }

  /**
   * Every call clears the certificate slot, whatever the alias. Deleting "key" therefore empties
   * the whole store, while deleting "certificate" keeps the key.
   */
  private void deleteEntry(String alias) {
    if (KEY.equals(alias)) {
      keyEntry = EmptyKeyStoreEntry.INSTANCE;
    }
    certificateEntry = EmptyKeyStoreEntry.INSTANCE;
  }

  // Internal methods for accessing keys

  /**
   * HMAC GOST R 34.11-2012-256 of the password under the KEK. The chars are encoded as UTF-8 before
   * hashing, so a non-ASCII password gives the same bytes on the store and the load side.
   */
  static byte[] passwordCheck(Gost28147SecretKey kek, char[] password) {
    // A null password makes new String throw NullPointerException, so both password paths need a
    // non-null password.
    return ViPNetContainerEntry.hmac(kek, new String(password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Shared by engineGetKey and engineGetEntry. The entry unwraps its key with the KEK, and a slot
   * without a key yields null.
   */
  private Key getKey(String alias, Gost28147SecretKey kek) throws UnrecoverableKeyException {
    KeyStoreEntry entry = getEntry(alias);
    if (entry.containsKey()) {
      return entry.getKey(kek);
    }
    return null;
  }

  /**
   * Builds a container entry for the key's type, wrapped under the KEK, with defenceKeyInfo
   * describing that KEK. It then stores the entry through setEntry, so the alias rules still
   * apply.
   */
  private void setKey(String alias, Key key, Gost28147SecretKey kek, ViPNetKeyInfoRecord defenceKeyInfo, Certificate[] chain) throws KeyStoreException {
    if (alias == null) {
      throw new KeyStoreException("{alias} is null");
    }
    if (key == null) {
      throw new KeyStoreException("{key} is null");
    }

    ViPNetContainerEntry entry;
    // Secret keys carry no public point or certificate, so the chain argument plays no part in
    // this branch.
    if (key instanceof Gost28147SecretKey) {
      Gost28147SecretKey plainKey = (Gost28147SecretKey) key;
      if (plainKey.isDisposed()) {
        throw new KeyStoreException("{key} is disposed");
      }
      ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(plainKey);
      ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, defenceKeyInfo);
      entry = new ViPNetContainerEntry(info, plainKey, kek);
    } else if (key instanceof GostR341001PrivateKey) {
      entry = setGostR341001Key(((GostR341001PrivateKey) key), kek, defenceKeyInfo, chain);
    } else if (key instanceof GostR341012v256PrivateKey) {
      entry = setGostR341012v256Key(((GostR341012v256PrivateKey) key), kek, defenceKeyInfo, chain);
    } else if (key instanceof GostR341012v512PrivateKey) {
      entry = setGostR341012v512Key(((GostR341012v512PrivateKey) key), kek, defenceKeyInfo, chain);
    } else {
      throw new KeyStoreException(String.format("unsupported key %s/%s (%s)",
          key.getAlgorithm(), key.getFormat(), key.getClass().getName()));
    }

    setEntry(alias, new ViPNetStoreKeyEntry(alias, entry));
  }

  /**
   * Stores Q as X then Y, each 32 bytes little-endian, in 64 bytes beside the certificate. Only
   * chain[0] is kept, cast to X509Certificate; a null or empty chain stores no certificate.
   */
  private ViPNetContainerEntry setGostR341001Key(GostR341001PrivateKey key, Gost28147SecretKey kek,
                                                 ViPNetKeyInfoRecord defenceKeyInfo, Certificate[] chain) throws KeyStoreException {
    if (key.isDisposed()) {
      throw new KeyStoreException("{key} is disposed");
    }

    GostR341001PublicKey publicKey = key.generatePublic();
    byte[] publicKeyBytes = new byte[64];
    ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), publicKeyBytes, 0, 32);
    ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), publicKeyBytes, 32, 32);

    X509Certificate cert = null;
    if (chain != null && chain.length != 0) {
      cert = (X509Certificate) chain[0];
    }

    ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(key, cert);
    ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, defenceKeyInfo, cert, publicKeyBytes);
    return new ViPNetContainerEntry(info, key, kek);
  }

  /**
   * Same layout as the 2001 variant: 32-byte little-endian X at offset 0 and Y at offset 32, with
   * chain[0] as the certificate.
   */
  private ViPNetContainerEntry setGostR341012v256Key(GostR341012v256PrivateKey key, Gost28147SecretKey kek,
                                                     ViPNetKeyInfoRecord defenceKeyInfo, Certificate[] chain) throws KeyStoreException {
    if (key.isDisposed()) {
      throw new KeyStoreException("{key} is disposed");
    }

    GostR341012v256PublicKey publicKey = key.generatePublic();
    byte[] publicKeyBytes = new byte[64];
    ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), publicKeyBytes, 0, 32);
    ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), publicKeyBytes, 32, 32);

    X509Certificate cert = null;
    if (chain != null && chain.length != 0) {
      cert = (X509Certificate) chain[0];
    }

    ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(key, cert);
    ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, defenceKeyInfo, cert, publicKeyBytes);
    return new ViPNetContainerEntry(info, key, kek);
  }

  /**
   * The 512-bit variant uses 64-byte coordinates, so Q fills 128 bytes: X at offset 0 and Y at
   * offset 64.
   */
  private ViPNetContainerEntry setGostR341012v512Key(GostR341012v512PrivateKey key, Gost28147SecretKey kek,
                                                     ViPNetKeyInfoRecord defenceKeyInfo, Certificate[] chain) throws KeyStoreException {
    // Disposed keys are refused before generatePublic reads them.
    if (key.isDisposed()) {
      throw new KeyStoreException("{key} is disposed");
    }

    GostR341012v512PublicKey publicKey = key.generatePublic();
    byte[] publicKeyBytes = new byte[128];
    ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), publicKeyBytes, 0, 64);
    ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), publicKeyBytes, 64, 64);

    X509Certificate cert = null;
    if (chain != null && chain.length != 0) {
      cert = (X509Certificate) chain[0];
    }

    ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(key, cert);
    ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, defenceKeyInfo, cert, publicKeyBytes);
    return new ViPNetContainerEntry(info, key, kek);
  }

}
