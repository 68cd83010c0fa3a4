/*
 * Serves a ViPNet container holding at most one key as a JCA key store, reachable only under the
 * alias "key". The single entry field is the whole state. engineLoad replaces it with the first
 * entry parsed from a container stream, the set methods replace it with a newly built container
 * entry, and engineStore writes it back as a one-entry container. A password-protected key sits
 * under a GOST 28147 key derived with PBKDF2, and a truncated HMAC of the salt, stored as the key
 * UID, lets engineGetKey reject a wrong password before recovering the key. A
 * ViPNetKeyProtectionParameter instead supplies that protecting key directly.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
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
import ru.meldator.crypto.gost3411.GostR3411HMacSpi;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.PKCSObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * A {@link KeyStoreSpi} that stores a {@link ViPNetContainer} file with a single key.
 */
@ExcludeObfuscation
public final class ViPNetContainerKeyStoreSpi2 extends KeyStoreSpi {

	/**
	 * Starts as the empty entry rather than null, so lookups and size checks work before
	 * engineLoad. Both engineLoad and deleteEntry clear the store by resetting it to
	 * EmptyKeyStoreEntry.INSTANCE.
	 */
	private KeyStoreEntry entry = EmptyKeyStoreEntry.INSTANCE;

	@Override
	public final int engineSize() {
		// Walks the one-element entries() iterator, so the result is 0 for an empty store and 1
		// once an existing entry is held.
		int count = 0;
		KeyStoreEntry entry;
		for (Iterator<? extends KeyStoreEntry> it = entries(); it.hasNext();) {
			if ((entry = it.next()).exists()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public final Enumeration<String> engineAliases() {
		// Lazy lookahead enumeration over entries() that skips entries which do not exist, so an
		// empty store enumerates nothing.
		return new Enumeration<String>() {
			private Iterator<? extends KeyStoreEntry> it = entries();
			private KeyStoreEntry next;

			// Fills next with the first existing entry not yet handed out. With consume false it
			// only peeks, so repeated hasMoreElements calls skip nothing. With consume true it
			// returns the entry and clears next, and it throws NoSuchElementException when none is
			// left.
			private KeyStoreEntry advance(boolean consume) {
				while (next == null && it.hasNext()) {
					KeyStoreEntry entry;
					if ((entry = it.next()).exists()) {
						next = entry;
					}
				}
				KeyStoreEntry result = next;
				if (consume) {
					if (next == null) {
						throw new NoSuchElementException();
					}
					next = null;
				}
				return result;
			}

			@Override
			public final boolean hasMoreElements() {
				return (advance(false) != null);
			}

			@Override
			public final String nextElement() {
				return advance(true).getAlias();
			}
		};
	}

	@Override
	public final Certificate[] engineGetCertificateChain(String alias) {
		// When the entry has no chain the result is null rather than an empty array.
		Certificate[] chain = getEntry(alias).getCertificateChain();
		if (chain == null)
			return null;
		Certificate[] result = new Certificate[chain.length];
		for (int i = 0; i < result.length; ++i) {
			// Every element must be an X509Certificate, or the cast throws ClassCastException.
			// Each one is returned as a new JCryptoX509Certificate wrapper, not as the stored
			// object.
			X509Certificate cert = (X509Certificate) chain[i];
			result[i] = new JCryptoX509Certificate(cert);
		}
		return result;
	}

	@Override
	public final String engineGetCertificateAlias(Certificate cert) {
		// A null certificate, or one that equals no existing entry's certificate, gives null. The
		// match uses equals on the certificate passed in.
		if (cert != null) {
			KeyStoreEntry entry;
			for (Iterator<? extends KeyStoreEntry> it = entries(); it.hasNext();) {
				if ((entry = it.next()).exists()) {
					if (cert.equals(entry.getCertificate())) {
						return entry.getAlias();
					}
				}
			}
		}
		return null;
	}

	@Override
	public final boolean engineContainsAlias(String alias) {
		// Only "key" can exist, because getEntry maps every other alias to the empty entry.
		return getEntry(alias).exists();
	}

	@Override
	public final Date engineGetCreationDate(String alias) {
		return getEntry(alias).getCreationDate();
	}

	@Override
	public final void engineDeleteEntry(String alias) {
		// Deleting any alias other than "key" does nothing.
		deleteEntry(alias);
	}

	@Override
	public final boolean engineIsKeyEntry(String alias) {
		return getEntry(alias).containsKey();
	}

	@Override
	public final Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		// The alias must name a loaded container entry, since its info record supplies the KEK
		// parameters; any other alias gives null, as KeyStore.getKey specifies.
		if (!engineIsKeyEntry(alias))
			return null;
		final ViPNetStoreKeyEntry entry = (ViPNetStoreKeyEntry) getEntry(alias);
		final ViPNetContainerEntry containerEntry = entry.getContainerEntry();
		final ViPNetInfoRecord info = containerEntry.getInfo();

		// The defence key record describes how the protecting key was produced. Its absence, and
		// the wrong algorithm below, throw IllegalArgumentException from outside the try, so they
		// are not turned into UnrecoverableKeyException.
		final ViPNetKeyInfoRecord kekInfo = info.getDefenceKeyInfo();
		if (kekInfo == null)
			throw new IllegalArgumentException("Kek info not found");

		final AlgorithmIdentifier algorithm = kekInfo.getAlgorithm();
		// Only PBKDF2-derived KEKs are handled; a defence key described by any other algorithm is
		// rejected as not version 2.
		if (algorithm == null || !PKCSObjectIdentifiers.id_PBKDF2.equals(algorithm.getIdentifier())) {
			throw new IllegalArgumentException("Not a ViPNetContainer v.2");
		}

		Gost28147SecretKey kek;
		try {
			final byte[] keyUID = kekInfo.getKeyUID();
			final String keyUIDHex = Hex.encode(keyUID);
			// The hex key UID is entered into KeyIdScope around the derivation and check, and
			// exited when they end, passed or failed.
			KeyIdScope.enter(keyUIDHex);

			// Salt, iteration count and PRF are read back from the parameters engineSetKeyEntry
			// stored, so the derivation repeats the one done at store time. For entries this class
			// wrote, that is a 32-byte salt, 1000 iterations and HMAC GOST R 34.11-2012 512.
			final Pbkdf2Parameters kekPbkdfParams = new Pbkdf2Parameters(algorithm);
			final byte[] salt = kekPbkdfParams.getSalt();
			final int iterations = kekPbkdfParams.getIterationCount();
			final ObjectIdentifier prf = kekPbkdfParams.getPrf();
			Gost28147SecretKeySpec spec = new Gost28147PBKDF2KeySpec(password, salt, iterations, prf);
			// The derived KEK takes its random source from ViPNetRandom, whereas engineSetKeyEntry
			// reuses the stored key's own source.
			kek = new Gost28147SecretKey(spec.getKey(), ViPNetRandom.getViPNetRandom());

			// The stored key UID is the truncated HMAC of the salt under the derived key
			GostR3411HMacSpi kekHmacSpi = new GostR3411HMacSpi.HMAC_12_512();
			kekHmacSpi.engineInit(kek, null);
			kekHmacSpi.engineUpdate(salt, 0, salt.length);
			final byte[] kekUID = kekHmacSpi.engineDoFinal();

			// The HMAC output is cut to its first 20 bytes, the length the UID was stored with. A
			// different password gives a different KEK and, barring a collision, a different UID.
			if (!Arrays.equals(keyUID, Arrays.copyOf(kekUID, 20)))
				throw new UnrecoverableKeyException("Wrong password");

		} catch (Exception e) {
			// Every failure in the block, including the wrong-password exception itself, is
			// rewrapped into a new UnrecoverableKeyException that carries the original as its
			// cause, so callers see one exception type.
			final UnrecoverableKeyException uke = new UnrecoverableKeyException();
			uke.initCause(e);
			throw uke;
		} finally {
			// Exit re-reads the UID from the same record, so it passes the same hex string that
			// was given to enter.
			KeyIdScope.exit(Hex.encode(kekInfo.getKeyUID()));
		}

		// The derived KEK reaches the entry to recover the stored key only after the UID check has
		// passed.
		return getKey(alias, kek);
	}

	@Override
	public final void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// A fresh 32-byte salt is drawn on each call, so storing the same key with the same
		// password yields a different KEK and UID each time.
		final byte[] salt = new byte[32];
		ViPNetRandom random;
		// Only GOST 28147 secret keys and GOST R 34.10 EC private keys are accepted, and the key's
		// own random source both fills the salt and backs the new KEK. Any other key, null
		// included, throws IllegalArgumentException before setKey's null checks run.
		if (key instanceof Gost28147SecretKey) {
			random = ((Gost28147SecretKey) key).getRandom();
		} else if (key instanceof GostR3410ECPrivateKey) {
			random = ((GostR3410ECPrivateKey) key).getRandom();
		} else {
			throw new IllegalArgumentException("Unsupported key: " + key);
		}
		random.nextSessionBytes(salt);

		final ObjectIdentifier prf = TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512;
		// These parameters become the AlgorithmIdentifier stored in kekInfo, which engineGetKey
		// parses to repeat the derivation. The salt, count and PRF here must therefore match those
		// passed to the key spec below.
		final Pbkdf2Parameters kekPbkdfParams = new Pbkdf2Parameters(salt, 1000, 32, prf);
		Gost28147SecretKey kek;
		AlgorithmIdentifier algorithm;
		try {
			Gost28147SecretKeySpec spec = new Gost28147PBKDF2KeySpec(password, salt, 1000, prf);
			kek = new Gost28147SecretKey(spec.getKey(), random);
			algorithm = kekPbkdfParams.toAlgorithmIdentifier();
		} catch (Exception e) {
			// The KeyStoreException carries only the message of the derivation failure.
			throw new KeyStoreException(e.getMessage());
		}

		final ViPNetKeyInfoRecord kekInfo = new ViPNetKeyInfoRecord(kek, 1024, 0x8051, true);
		kekInfo.setAlgorithm(algorithm);

		// The key UID is the truncated HMAC of the salt under the derived key
		GostR3411HMacSpi kekHmacSpi = new GostR3411HMacSpi.HMAC_12_512();
		try {
			kekHmacSpi.engineInit(kek, null);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
		// The 32 here is the salt array's fixed length, so a change to the salt size must change
		// this count too.
		kekHmacSpi.engineUpdate(salt, 0, 32);
		kekInfo.setKeyUID(Arrays.copyOf(kekHmacSpi.engineDoFinal(), 20));

		// The new KEK record goes into the entry's info, so a later engineGetKey can re-derive the
		// KEK from the password and check its UID.
		setKey(alias, key, kek, kekInfo, chain);
	}

	@Override
	public final void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		if (alias == null)
			throw new KeyStoreException("{alias} is null");
		if (key == null)
			throw new KeyStoreException("{key} is null");

		// The bytes must parse as a ViPNet container holding exactly one entry. Parse failures of
		// either kind become KeyStoreException.
		final InputStream stream = new ByteArrayInputStream(key);
		ViPNetContainer container;
		try {
			container = new ViPNetContainer(stream);
		} catch (IOException | CertificateException e) {
			throw new KeyStoreException("{key} is not a ViPNet container");
		}
		List<ViPNetContainerEntry> entries = container.getEntries();
		if (entries.size() != 1)
			throw new KeyStoreException("{key} is not a ViPNet container with a single entry");

		// The parsed entry is stored as is, with no password involved; setEntry still insists on
		// the alias "key".
		setEntry(alias, new ViPNetStoreKeyEntry(alias, entries.get(0)));
	}

	@Override
	public final boolean engineIsCertificateEntry(String alias) {
		return getEntry(alias).containsCertificate();
	}

	@Override
	public final Certificate engineGetCertificate(String alias) {
		return getEntry(alias).getCertificate();
	}

	@Override
	public final void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (alias == null)
			throw new KeyStoreException("{alias} is null");
		if (cert == null)
			throw new KeyStoreException("{certificate} is null");
		// setEntry accepts only entries that contain a key, so whether this call succeeds depends
		// on the certificate entry's containsKey.
		setEntry(alias, new CertificateStoreEntry(alias, cert));
	}

	@Override
	public final KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		// With this parameter the given secret key recovers the entry directly, skipping the
		// password derivation and UID check done in engineGetKey.
		if (param instanceof ViPNetKeyProtectionParameter) {
			final Gost28147SecretKey protectingKey = ((ViPNetKeyProtectionParameter) param).getSecretKey();
			Key key = getKey(alias, protectingKey);
			if (key instanceof Gost28147SecretKey) {
				Gost28147SecretKey secretKey = (Gost28147SecretKey) key;
				return new KeyStore.SecretKeyEntry(secretKey);
			} else if (key instanceof PrivateKey) {
				// Private keys are returned together with the wrapped certificate chain, which may
				// be null.
				final Certificate[] chain = engineGetCertificateChain(alias);
				if (key instanceof GostR341001PrivateKey) {
					GostR341001PrivateKey privateKey = (GostR341001PrivateKey) key;
					return new KeyStore.PrivateKeyEntry(privateKey, chain);
				} else if (key instanceof GostR341012v256PrivateKey) {
					GostR341012v256PrivateKey privateKey = (GostR341012v256PrivateKey) key;
					return new KeyStore.PrivateKeyEntry(privateKey, chain);
				} else if (key instanceof GostR341012v512PrivateKey) {
					GostR341012v512PrivateKey privateKey = (GostR341012v512PrivateKey) key;
					return new KeyStore.PrivateKeyEntry(privateKey, chain);
				}
			}
			// Any other result, including null for an alias that holds no key, ends in
			// AssertionError.
			throw new AssertionError(key);
		}
		// Other parameter types, password protection included, go through the default KeyStoreSpi
		// handling.
		return super.engineGetEntry(alias, param);
	}

	@Override
	public final void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param) throws KeyStoreException {
		if (param instanceof ViPNetKeyProtectionParameter) {
			final Gost28147SecretKey protectingKey = ((ViPNetKeyProtectionParameter) param).getSecretKey();
			// The KEK record is built around the supplied key itself. No PBKDF2 algorithm or UID
			// is set on it here, unlike in engineSetKeyEntry.
			final ViPNetKeyInfoRecord kekInfo = new ViPNetKeyInfoRecord(protectingKey, 64, ViPNetKeyInfoRecord.SECRET_KEY_TYPE, false);

			if (entry instanceof KeyStore.SecretKeyEntry) {
				final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) entry;
				final Key secretKey = secretKeyEntry.getSecretKey();
				// Secret key entries carry no certificate chain.
				setKey(alias, secretKey, protectingKey, kekInfo, null);

			} else if (entry instanceof KeyStore.PrivateKeyEntry) {
				final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
				final PrivateKey privateKey = privateKeyEntry.getPrivateKey();

				setKey(alias, privateKey, protectingKey, kekInfo, privateKeyEntry.getCertificateChain());
			} else {
				throw new KeyStoreException(String.format("entry type %s can not be protected with ViPNetKeyProtectionParameter",
					entry.getClass().getName()));
			}
		} else {
			super.engineSetEntry(alias, entry, param);
		}
	}

	@Override
	public final void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		// The store is cleared before parsing. A null stream therefore yields an empty store, and
		// a parse failure leaves the store empty rather than keeping the old key.
		entry = EmptyKeyStoreEntry.INSTANCE;
		if (in == null)
			return;
		ViPNetContainer container = new ViPNetContainer(in);
		// Only the first container entry is kept, under the fixed alias "key". Further entries are
		// dropped, and an empty container leaves the store empty.
		if (!container.getEntries().isEmpty()) {
			ViPNetContainerEntry containerEntry = container.getEntries().get(0);
			entry = new ViPNetStoreKeyEntry("key", containerEntry);
		}
	}

	@Override
	public final void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (out == null)
			throw new IllegalArgumentException("{stream} is null");
		// An empty store cannot be written. The cast below requires the held entry to be a
		// ViPNetStoreKeyEntry.
		if (!entry.exists())
			throw new IllegalStateException("store is empty");

		// A new container is built with just the one entry, so nothing in the loaded file beyond
		// its first entry is written back.
		ViPNetContainer container = new ViPNetContainer();
		container.getEntries().add(((ViPNetStoreKeyEntry) entry).getContainerEntry());

		container.write(out);
	}

	/**
	 * Returns a single-element list, so callers always iterate over exactly one entry, possibly
	 * the empty one, and must filter on exists().
	 */
	private Iterator<? extends KeyStoreEntry> entries() {
		return Collections.singletonList(entry).iterator();
	}

	/**
	 * Alias lookup is exact and case-sensitive. Null and any name other than "key" give the empty
	 * entry.
	 */
	private KeyStoreEntry getEntry(String alias) {
		if ("key".equals(alias)) {
			return entry;
		}
		return EmptyKeyStoreEntry.INSTANCE;
	}

	private void setEntry(String alias, KeyStoreEntry entry) throws KeyStoreException {
		// Entries without a key are rejected before the alias is checked, and "key" is the only
		// alias accepted.
		if (!entry.containsKey())
			throw new KeyStoreException("non-key entries are not supported");
		if (!"key".equals(alias))
			throw new KeyStoreException("alias must be \"key\"");
		this.entry = entry;
	}

	private void deleteEntry(String alias) {
		if ("key".equals(alias)) {
			entry = EmptyKeyStoreEntry.INSTANCE;
		}
	}

	/**
	 * Returns null when no key is held; otherwise the entry recovers its key using the given KEK.
	 */
	private Key getKey(String alias, Gost28147SecretKey kek) throws UnrecoverableKeyException {
		final KeyStoreEntry entry = getEntry(alias);
		if (entry.containsKey())
			return entry.getKey(kek);
		return null;
	}

	private void setKey(String alias, Key key, Gost28147SecretKey kek, ViPNetKeyInfoRecord kekInfo, Certificate[] chain)
	throws KeyStoreException {
		if (alias == null)
			throw new KeyStoreException("{alias} is null");
		if (key == null)
			throw new KeyStoreException("{key} is null");

		// Each branch builds a container entry whose info record pairs a record for the key with
		// the supplied KEK record, and whose key is stored under kek.
		ViPNetContainerEntry entry = null;
		if (key instanceof Gost28147SecretKey) {
			final Gost28147SecretKey skey = (Gost28147SecretKey) key;
			// Disposed keys are refused, and each private-key helper makes the same check.
			if (skey.isDisposed())
				throw new KeyStoreException("{key} is disposed");
			ViPNetKeyInfoRecord keyInfo = new ViPNetKeyInfoRecord(skey);
			ViPNetInfoRecord info = new ViPNetInfoRecord(keyInfo, kekInfo);
			entry = new ViPNetContainerEntry(info, skey, kek);

		} else if (key instanceof GostR341001PrivateKey) {
			GostR341001PrivateKey skey = (GostR341001PrivateKey) key;
			entry = setGostR341001Key(skey, kek, kekInfo, chain);

		} else if (key instanceof GostR341012v256PrivateKey) {
			GostR341012v256PrivateKey skey = (GostR341012v256PrivateKey) key;
			entry = setGostR341012v256Key(skey, kek, kekInfo, chain);

		} else if (key instanceof GostR341012v512PrivateKey) {
			GostR341012v512PrivateKey skey = (GostR341012v512PrivateKey) key;
			entry = setGostR341012v512Key(skey, kek, kekInfo, chain);
		} else {
			// A key of any other type is refused, with its algorithm, format and class named in
			// the message.
			throw new KeyStoreException(String.format("unsupported key %s/%s (%s)",
				key.getAlgorithm(), key.getFormat(), key.getClass().getName()));
		}

		setEntry(alias, new ViPNetStoreKeyEntry(alias, entry));
	}

	private ViPNetContainerEntry setGostR341001Key(GostR341001PrivateKey key, Gost28147SecretKey kek,
		ViPNetKeyInfoRecord kekInfo, Certificate[] chain) throws KeyStoreException {
		if (key.isDisposed())
			throw new KeyStoreException("{key} is disposed");
		// The public point is stored as X then Y, each written little-endian into 32 bytes, 64
		// bytes in all.
		GostR341001PublicKey publicKey = key.generatePublic();
		byte[] pubKey = new byte[64];
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), pubKey, 0, 32);
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), pubKey, 32, 32);

		// Only the first certificate of the chain is recorded, and it must be an X509Certificate.
		// A null or empty chain records none.
		X509Certificate firstChainCert = null;
		if (chain != null && chain.length != 0) {
			firstChainCert = (X509Certificate) chain[0];
		}

		ViPNetKeyInfoRecord skeyInfo = new ViPNetKeyInfoRecord(key, firstChainCert);
		ViPNetInfoRecord info = new ViPNetInfoRecord(skeyInfo, kekInfo, firstChainCert, pubKey);

		return new ViPNetContainerEntry(info, key, kek);
	}

	private ViPNetContainerEntry setGostR341012v256Key(GostR341012v256PrivateKey key, Gost28147SecretKey kek,
		ViPNetKeyInfoRecord kekInfo, Certificate[] chain) throws KeyStoreException {
		if (key.isDisposed())
			throw new KeyStoreException("{key} is disposed");
		// Uses the same layout as the 2001 key: X then Y, 32 little-endian bytes each.
		GostR341012v256PublicKey publicKey = key.generatePublic();
		byte[] pubKey = new byte[64];
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), pubKey, 0, 32);
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), pubKey, 32, 32);

		X509Certificate firstChainCert = null;
		if (chain != null && chain.length != 0) {
			firstChainCert = (X509Certificate) chain[0];
		}

		ViPNetKeyInfoRecord skeyInfo = new ViPNetKeyInfoRecord(key, firstChainCert);
		ViPNetInfoRecord info = new ViPNetInfoRecord(skeyInfo, kekInfo, firstChainCert, pubKey);

		return new ViPNetContainerEntry(info, key, kek);
	}

	private ViPNetContainerEntry setGostR341012v512Key(GostR341012v512PrivateKey key, Gost28147SecretKey kek,
		ViPNetKeyInfoRecord kekInfo, Certificate[] chain) throws KeyStoreException {
		if (key.isDisposed())
			throw new KeyStoreException("{key} is disposed");
		GostR341012v512PublicKey publicKey = key.generatePublic();
		// The 512-bit key doubles the widths: X then Y, 64 little-endian bytes each, 128 bytes in
		// all.
		byte[] pubKey = new byte[128];
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), pubKey, 0, 64);
		ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), pubKey, 64, 64);

		X509Certificate firstChainCert = null;
		if (chain != null && chain.length != 0) {
			firstChainCert = (X509Certificate) chain[0];
		}

		ViPNetKeyInfoRecord skeyInfo = new ViPNetKeyInfoRecord(key, firstChainCert);
		ViPNetInfoRecord info = new ViPNetInfoRecord(skeyInfo, kekInfo, firstChainCert, pubKey);

		// As with the other helpers, the returned entry is only stored once setKey hands it to
		// setEntry.
		return new ViPNetContainerEntry(info, key, kek);
	}
}
