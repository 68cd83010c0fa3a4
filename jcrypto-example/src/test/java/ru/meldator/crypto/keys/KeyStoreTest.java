/*
 * Round-trips keys through the provider's container key stores. Each test builds a store, writes
 * it to a file or byte array, reloads it into a fresh KeyStore of the same type and proves the key
 * is the same one by using it. It either signs and verifies with the certificate's public key, or
 * encrypts with the original key and decrypts with the reloaded one. The directory store is
 * checked to show one alias per container file and to write a new entry as its own file.
 */
package ru.meldator.crypto.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.example.Example;

class KeyStoreTest
{
	/**
	 * Entry password for every key written by store() and by the directory test. Every stream load
	 * and store call here passes null as the store password.
	 */
	static final char[] PASSWORD = "пароль".toCharArray();
	static final String SIGNATURE = "GOST3411-2012-256withGOST3410-2012-256";

	/**
	 * JUnit gives each test its own empty directory, so container file names never clash between
	 * tests.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start()
	{
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	@ParameterizedTest
	@ValueSource(strings = {"ViPNetContainer", "ViPNetContainer2", "ViPNetContainer3"})
	void privateKeyWithCertificateComesBackUnderThePassword(String type) throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("GOST3410-2012-256", "ViPNet").generateKeyPair();
		File file = dir.resolve("container").toFile();
		store(type, pair.getPrivate(), Example.selfSignedCertificate(pair, "CN=test"), file);

		KeyStore store = KeyStore.getInstance(type, "ViPNet");
		try (FileInputStream in = new FileInputStream(file))
		{
			// The store opens with a null password; the key below is unlocked separately by
			// PASSWORD.
			store.load(in, null);
		}
		Signature signer = Signature.getInstance(SIGNATURE, "ViPNet");
		signer.initSign((PrivateKey)store.getKey("key", PASSWORD));
		signer.update(new byte[] {1, 2, 3});
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance(SIGNATURE, "ViPNet");
		// Element 0 of the chain is the self-signed certificate written with the key, so its
		// public key must verify the signature.
		verifier.initVerify(store.getCertificateChain("key")[0].getPublicKey());
		verifier.update(new byte[] {1, 2, 3});
		assertTrue(verifier.verify(signature));
		// A wrong password must fail with an exception, while an alias that was never written
		// returns null.
		assertThrows(UnrecoverableKeyException.class, () -> store.getKey("key", "wrong".toCharArray()));
		assertNull(store.getKey("other", PASSWORD));
	}

	@Test
	void aCertificateEntryTakesTheCertificateSlot() throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("GOST3410-2012-256", "ViPNet").generateKeyPair();
		Certificate certificate = Example.selfSignedCertificate(pair, "CN=test");
		KeyStore store = KeyStore.getInstance("ViPNetContainer3", "ViPNet");
		// load(null, null) makes an empty store in memory; nothing is written to disk here.
		store.load(null, null);
		store.setCertificateEntry("certificate", certificate);
		assertTrue(store.isCertificateEntry("certificate"));
		assertEquals(certificate, store.getCertificate("certificate"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"ViPNetContainer", "ViPNetContainer2", "ViPNetContainer3"})
	void secretKeyComesBackUnderAKeyEncryptionKey(String type) throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey();
		// A second generated GOST 28147-89 key protects the entry in place of a password. The same
		// parameter object is needed again in getEntry.
		KeyStore.ProtectionParameter protection = new ViPNetKeyProtectionParameter(
			(Gost28147SecretKey)KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey());
		KeyStore store = KeyStore.getInstance(type, "ViPNet");
		store.load(null, null);
		store.setEntry("key", new KeyStore.SecretKeyEntry(key), protection);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, null);

		KeyStore loaded = KeyStore.getInstance(type, "ViPNet");
		loaded.load(new ByteArrayInputStream(out.toByteArray()), null);
		SecretKey back = ((KeyStore.SecretKeyEntry)loaded.getEntry("key", protection)).getSecretKey();
		byte[] text = "sixteen bytes!!!".getBytes(StandardCharsets.US_ASCII);
		// The encryption round trip proves the reloaded key matches without comparing key bytes:
		// text encrypted under the original must decrypt under the copy.
		assertArrayEquals(text, crypt(Cipher.DECRYPT_MODE, back, crypt(Cipher.ENCRYPT_MODE, key, text)));
	}

	@Test
	void directoryLoadsContainerFilesAndStoresEntriesAsFiles() throws Exception
	{
		for (String name : new String[] {"a.key", "b.key"})
		{
			KeyPair pair = KeyPairGenerator.getInstance("GOST3410-2012-256", "ViPNet").generateKeyPair();
			store("ViPNetContainer3", pair.getPrivate(), Example.selfSignedCertificate(pair, "CN=test"), dir.resolve(name).toFile());
		}
		KeyStore store = KeyStore.getInstance("ViPNetDirectory", "ViPNet");
		store.load(new ViPNetDirectoryLoadStoreParameter(dir.toFile()));
		// Aliases are the file names, and the TreeSets make the check independent of enumeration
		// order.
		assertEquals(new TreeSet<>(Set.of("a.key", "b.key")), new TreeSet<>(Collections.list(store.aliases())));
		assertNotNull(store.getKey("a.key", PASSWORD));

		// A secret key with a null chain. Storing the directory writes it as c.key, which then
		// opens as a single ViPNetContainer3 holding the alias "key".
		store.setKeyEntry("c.key", KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey(), PASSWORD, null);
		store.store(new ViPNetDirectoryLoadStoreParameter(dir.toFile()));
		KeyStore reloaded = KeyStore.getInstance("ViPNetContainer3", "ViPNet");
		try (FileInputStream in = new FileInputStream(dir.resolve("c.key").toFile()))
		{
			reloaded.load(in, null);
		}
		assertTrue(reloaded.getKey("key", PASSWORD) instanceof SecretKey);
	}

	static void store(String type, PrivateKey key, Certificate certificate, File file) throws Exception
	{
		KeyStore store = KeyStore.getInstance(type, "ViPNet");
		store.load(null, null);
		// Each container this helper writes holds one entry, with alias "key" and a
		// one-certificate chain.
		store.setKeyEntry("key", key, PASSWORD, new Certificate[] {certificate});
		try (FileOutputStream out = new FileOutputStream(file))
		{
			store.store(out, null);
		}
	}

	static byte[] crypt(int mode, SecretKey key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("GOST28147-89/CFB/NoPadding", "ViPNet");
		// Encryption and decryption must use the same parameter set and the same eight zero-byte
		// IV, or the round trip would not give back the text.
		cipher.init(mode, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, new byte[8]));
		return cipher.doFinal(data);
	}
}
