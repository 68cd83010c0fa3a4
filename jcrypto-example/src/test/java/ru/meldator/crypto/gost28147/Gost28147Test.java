/*
 * Exercises the GOST 28147-89 services of the ViPNet provider through the JCA classes. It covers
 * known answers in ECB, CBC, CFB and OFB, round trips under each padding, key wrapping,
 * password-based keys, the ASN.1 form of cipher parameters, the HMAC variants and the 32-bit MAC.
 * The helper key builds keys from raw bytes through the SecretKeyFactory, and crypt runs a
 * one-shot cipher, always with the TC26_Z parameter set. Results from different tests can
 * therefore be compared as ciphertexts. Tests that must reach the cipher's inner state call
 * Gost28147CipherSpi directly.
 */
package ru.meldator.crypto.gost28147;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost3411.GostMasterSecretKey;
import ru.meldator.crypto.gost3412.Gost3412CipherParameterSpec;
import ru.meldator.crypto.gost3412.Gost3412ParamSet;
import ru.meldator.oid.TK26ObjectIdentifiers;

class Gost28147Test
{
	/**
	 * 8 bytes, one 64-bit block, used as the IV of CBC, CFB and OFB.
	 */
	static final byte[] IV = Hex.decode("0102030405060708");
	/**
	 * 37 = 4 × 8 + 5 bytes, so the message never fills whole blocks: PKCS5Padding adds 3 bytes and
	 * gives 40.
	 */
	static final byte[] MESSAGE = "GOST 28147-89, a message of 37 bytes.".getBytes(StandardCharsets.US_ASCII);

	@BeforeAll
	static void start()
	{
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	static SecretKey key(String hex) throws Exception
	{
		// The raw bytes pass through the provider's factory, so every test works with the
		// provider's own key objects.
		return SecretKeyFactory.getInstance("GOST28147-89", "ViPNet").generateSecret(new Gost28147SecretKeySpec(Hex.decode(hex)));
	}

	static SecretKey key00to1f() throws Exception
	{
		return key("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
	}

	static byte[] crypt(String transformation, int opmode, Key key, byte[] iv, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance(transformation, "ViPNet");
		// The IV may be null, as for ECB, which takes none.
		cipher.init(opmode, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, iv));
		return cipher.doFinal(data);
	}

	/** The values of Gost28147CipherSpi's self-test: param-Z, key 32 x 05, IV 0. */
	@ParameterizedTest
	@CsvSource({ "ECB, E24FD379CB6B51CF", "CBC, E24FD379CB6B51CF", "CFB, BE9D81BCA00DC27E", "OFB, 098EF5DC888E92EB" })
	void cipherGivesTheKnownAnswerInEachMode(String mode, String expected) throws Exception
	{
		SecretKey key = key("0505050505050505050505050505050505050505050505050505050505050505");
		// With a zero IV, CBC on a single block is ECB on that block, which is why the two
		// expected values are equal.
		byte[] iv = mode.equals("ECB") ? null : new byte[8];
		String transformation = "GOST28147-89/" + mode + "/NoPadding";
		byte[] plain = Hex.decode("0000000000000001");
		assertArrayEquals(Hex.decode(expected), crypt(transformation, Cipher.ENCRYPT_MODE, key, iv, plain));
		// Decrypting the expected ciphertext must give the plain block back.
		assertArrayEquals(plain, crypt(transformation, Cipher.DECRYPT_MODE, key, iv, Hex.decode(expected)));
	}

	@ParameterizedTest
	@ValueSource(strings = { "CBC/PKCS5Padding", "ECB/ISO10126Padding", "CFB/PKCS5Padding", "OFB/NoPadding" })
	void encryptsAndDecryptsWithEachPadding(String modePadding) throws Exception
	{
		SecretKey key = key00to1f();
		String transformation = "GOST28147-89/" + modePadding;
		byte[] iv = modePadding.startsWith("ECB") ? null : IV;
		byte[] encrypted = crypt(transformation, Cipher.ENCRYPT_MODE, key, iv, MESSAGE);
		// Only the first 37 bytes are compared, since padded output is longer than the message.
		assertFalse(Arrays.equals(MESSAGE, Arrays.copyOf(encrypted, MESSAGE.length)));
		assertArrayEquals(MESSAGE, crypt(transformation, Cipher.DECRYPT_MODE, key, iv, encrypted));
	}

	/** CBC holds the last block back until doFinal, where the padding is checked. */
	@Test
	void decryptsInPieces() throws Exception
	{
		SecretKey key = key00to1f();
		byte[] encrypted = crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, IV, MESSAGE);
		Cipher cipher = Cipher.getInstance("GOST28147-89/CBC/PKCS5Padding", "ViPNet");
		cipher.init(Cipher.DECRYPT_MODE, key, new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, IV));
		// The cut at 13 falls five bytes into the second block, so the cipher must carry a partial
		// block from update into doFinal.
		byte[] head = cipher.update(encrypted, 0, 13);
		byte[] tail = cipher.doFinal(encrypted, 13, encrypted.length - 13);
		byte[] plain = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, plain, head.length, tail.length);
		assertArrayEquals(MESSAGE, plain);
	}

	@Test
	void badPaddingIsRefused() throws Exception
	{
		SecretKey key = key00to1f();
		// Encrypting without padding makes the block decrypt to exactly these bytes. The last
		// byte, 02, asks for two bytes of 02, but the byte before is 05, so PKCS5 unpadding fails.
		byte[] encrypted = crypt("GOST28147-89/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, IV, Hex.decode("0102030405060502"));
		assertThrows(BadPaddingException.class, () -> crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, IV, encrypted));
	}

	@Test
	void aModeOrPaddingNotListedIsRefused()
	{
		// JCA reports an unknown mode as NoSuchAlgorithmException and an unknown padding as
		// NoSuchPaddingException.
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("GOST28147-89/CTR/NoPadding", "ViPNet"));
		assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("GOST28147-89/CBC/ZeroPadding", "ViPNet"));
	}

	@Test
	void aKeyOfAnotherClassIsRefused() throws Exception
	{
		// A 32-byte key under another algorithm, so only the key's class and algorithm can cause
		// the refusal.
		Key aes = new SecretKeySpec(new byte[32], "AES");
		Cipher cipher = Cipher.getInstance("GOST28147-89/CBC/NoPadding", "ViPNet");
		assertThrows(InvalidKeyException.class,
				() -> cipher.init(Cipher.ENCRYPT_MODE, aes, new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, IV)));
		// Both the GOST 28147-89 MAC and the HMAC must refuse it at init.
		assertThrows(InvalidKeyException.class, () -> Mac.getInstance("GOST28147-89", "ViPNet").init(aes));
		assertThrows(InvalidKeyException.class, () -> Mac.getInstance("HmacGOST3411-2012-256", "ViPNet").init(aes));
	}

	/** ECB wraps UKM || key || MAC; a changed byte fails the MAC check on unwrap. */
	@Test
	void wrapsAndUnwrapsAKey() throws Exception
	{
		SecretKey kek = key00to1f();
		SecretKey key = KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey();
		Cipher cipher = Cipher.getInstance("GOST28147-89/ECB/NoPadding", "ViPNet");
		// The IV of the wrap spec becomes the UKM at the front of the wrapped bytes.
		cipher.init(Cipher.WRAP_MODE, kek, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, IV));
		byte[] wrapped = cipher.wrap(key);
		// 8 bytes of UKM, 32 of key and 4 of MAC: 8 + 32 + 4 = 44.
		assertEquals(44, wrapped.length);

		// No IV is given here, because unwrap takes the UKM from the first 8 wrapped bytes.
		cipher.init(Cipher.UNWRAP_MODE, kek, new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A));
		Key unwrapped = cipher.unwrap(wrapped, "GOST28147-89", Cipher.SECRET_KEY);
		// Equal ciphertexts under the same IV show that the unwrapped key equals the generated
		// one, without reading key bytes.
		assertArrayEquals(crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, IV, MESSAGE),
				crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, unwrapped, IV, MESSAGE));

		// Byte 20 lies in the wrapped key, bytes 8 to 39, so the MAC no longer matches.
		wrapped[20] ^= 1;
		assertThrows(InvalidKeyException.class, () -> cipher.unwrap(wrapped, "GOST28147-89", Cipher.SECRET_KEY));
	}

	@Test
	void generatedKeysDiffer() throws Exception
	{
		KeyGenerator generator = KeyGenerator.getInstance("GOST28147-89", "ViPNet");
		SecretKey one = generator.generateKey();
		SecretKey two = generator.generateKey();
		// KeyGenerator must hand out the provider's own key class.
		assertInstanceOf(Gost28147SecretKey.class, one);
		assertFalse(Arrays.equals(crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, one, IV, MESSAGE),
				crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, two, IV, MESSAGE)));
	}

	@Test
	void aPasswordDerivesTheSameKeyForTheSameSalt() throws Exception
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("GOST28147-89", "ViPNet");
		byte[] salt = Hex.decode("a1a2a3a4a5a6a7a8");
		// The same password, salt, 10 iterations and HMAC OID are used each time; other differs
		// only in its last character.
		SecretKey one = factory.generateSecret(new Gost28147PBKDF2KeySpec("password".toCharArray(), salt, 10, TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256));
		SecretKey two = factory.generateSecret(new Gost28147PBKDF2KeySpec("password".toCharArray(), salt, 10, TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256));
		SecretKey other = factory.generateSecret(new Gost28147PBKDF2KeySpec("passwore".toCharArray(), salt, 10, TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256));
		byte[] encrypted = crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, one, IV, MESSAGE);
		assertArrayEquals(encrypted, crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, two, IV, MESSAGE));
		assertFalse(Arrays.equals(encrypted, crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, other, IV, MESSAGE)));

		// 41 bytes in UTF-8, longer than the key, alike but for the last
		SecretKey longOne = factory.generateSecret(new Gost28147PBKDF2KeySpec("длинный пароль, номер 1".toCharArray(), salt, 10, TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256));
		SecretKey longOther = factory.generateSecret(new Gost28147PBKDF2KeySpec("длинный пароль, номер 2".toCharArray(), salt, 10, TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256));
		assertFalse(Arrays.equals(crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, longOne, IV, MESSAGE),
				crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, longOther, IV, MESSAGE)));
	}

	/** dispose before any init, then a mode that is initialised, disposed and initialised again. */
	@Test
	void aDisposedCipherWorksAfterANewInit() throws Exception
	{
		// dispose on a cipher never initialised must not throw.
		new Gost28147CipherSpi().dispose();
		Gost28147CipherSpi spi = new Gost28147CipherSpi();
		// The SPI is used directly, so the mode is set by hand, as Cipher.getInstance would set
		// it.
		spi.engineSetMode("CFB");
		Gost28147CipherParameterSpec spec = new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, IV);
		spi.engineInit(Cipher.ENCRYPT_MODE, key00to1f(), spec, null);
		spi.dispose();
		// The second init on the disposed SPI must rebuild all state, so its output has to equal a
		// fresh Cipher's CFB output.
		spi.engineInit(Cipher.ENCRYPT_MODE, key00to1f(), spec, null);
		assertArrayEquals(crypt("GOST28147-89/CFB/NoPadding", Cipher.ENCRYPT_MODE, key00to1f(), IV, MESSAGE), spi.engineDoFinal(MESSAGE, 0, MESSAGE.length));
	}

	/** SEQUENCE { OCTET STRING iv, OBJECT IDENTIFIER paramSet }; the cipher inits from the decoded parameters. */
	@Test
	void gost28147ParametersEncodeAndDecode() throws Exception
	{
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("GOST28147-89", "ViPNet");
		parameters.init(new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, IV));
		byte[] encoded = parameters.getEncoded();
		// The exact DER bytes fix the encoding of the IV and the TC26_Z set.
		assertEquals("30150408010203040506070806092a8503070102050101", Hex.encode(encoded));

		AlgorithmParameters decoded = AlgorithmParameters.getInstance("GOST28147-89", "ViPNet");
		decoded.init(encoded);
		Gost28147CipherParameterSpec spec = decoded.getParameterSpec(Gost28147CipherParameterSpec.class);
		assertEquals(Gost28147ParamSet.TC26_Z, spec.getParamSet());
		assertArrayEquals(IV, spec.getIV());

		SecretKey key = key00to1f();
		Cipher cipher = Cipher.getInstance("GOST28147-89/CBC/PKCS5Padding", "ViPNet");
		// init accepts the decoded AlgorithmParameters object itself and must give the same
		// ciphertext as the spec it came from.
		cipher.init(Cipher.ENCRYPT_MODE, key, decoded);
		assertArrayEquals(crypt("GOST28147-89/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, IV, MESSAGE), cipher.doFinal(MESSAGE));
	}

	@Test
	void gost3412ParametersEncodeAndDecode() throws Exception
	{
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("GOST3412-2015", "ViPNet");
		// forMAGMA carries the IV and, as the decoded spec shows, the TC26_Z set.
		parameters.init(Gost3412CipherParameterSpec.forMAGMA(IV));
		AlgorithmParameters decoded = AlgorithmParameters.getInstance("GOST3412-2015", "ViPNet");
		decoded.init(parameters.getEncoded());
		Gost3412CipherParameterSpec spec = decoded.getParameterSpec(Gost3412CipherParameterSpec.class);
		assertEquals(Gost3412ParamSet.TC26_Z, spec.getParamSet());
		assertArrayEquals(IV, spec.getIV());

		// Kuznyechik's spec has no parameter set: SEQUENCE { OCTET STRING of 8 zero bytes }
		AlgorithmParameters kuznyechik = AlgorithmParameters.getInstance("GOST3412-2015", "ViPNet");
		kuznyechik.init(Gost3412CipherParameterSpec.forKUZNYECHIK());
		assertEquals("300a04080000000000000000", Hex.encode(kuznyechik.getEncoded()));
		assertEquals("(null, [])", kuznyechik.toString());
	}

	/** RFC 7836 examples, and the standard HMAC over the self-test key and message for GOST R 34.11-94. */
	@ParameterizedTest
	@CsvSource({
		"HmacGOST3411-2012-256, 000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f, 0126bdb87800af214341456563780100,"
				+ " a1aa5f7de402d7b3d323f2991c8d4534013137010a83754fd0af6d7cd4922ed9",
		"HmacGOST3411-2012-512, 000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f, 0126bdb87800af214341456563780100,"
				+ " a59bab22ecae19c65fbde6e5f4e9f5d8549d31f037f9df9b905500e171923a773d5f1530f2ed7e964cb2eedc29e9ad2f3afe93b2814f79f5000ffc0366c251e6",
		"HmacGOST3411-94, 76690bbf307dcdef0496eca538acf438a96f77a863d376b673d2894655948daa,"
				+ " 513e39ba5abf76276a40b1468e422700f128bc00ca6cd393d8d4a7801cc32914, 950c034ab1a082cf1cf288aae0dabc2610688392a35f5b69d577e0b89ace8bca" })
	void hmacGivesTheStandardValue(String algorithm, String key, String message, String expected) throws Exception
	{
		Mac mac = Mac.getInstance(algorithm, "ViPNet");
		// The HMAC takes a key made by the GOST 28147-89 factory.
		mac.init(key(key));
		assertArrayEquals(Hex.decode(expected), mac.doFinal(Hex.decode(message)));
		// doFinal resets the Mac to its initial key, so a second call on the same input must
		// repeat the value.
		assertArrayEquals(Hex.decode(expected), mac.doFinal(Hex.decode(message)));
	}

	/** A master key given after a GOST 28147-89 key replaces it for the whole HMAC. */
	@Test
	void hmacInitWithAMasterKeyDropsTheEarlierKey() throws Exception
	{
		// 48 bytes, each 7, as the master key.
		byte[] master = new byte[48];
		Arrays.fill(master, (byte) 7);
		Mac fresh = Mac.getInstance("HmacGOST3411-2012-256", "ViPNet");
		fresh.init(new GostMasterSecretKey(master));
		Mac reused = Mac.getInstance("HmacGOST3411-2012-256", "ViPNet");
		reused.init(key00to1f());
		// Re-initialising an already keyed Mac must give what the fresh one gives.
		reused.init(new GostMasterSecretKey(master));
		assertArrayEquals(fresh.doFinal(MESSAGE), reused.doFinal(MESSAGE));
	}

	/**
	 * CryptoPro-A, key 00..1f, message bytes 0, 1, 2, ...: up to 1024 bytes the value of a reference
	 * GOST 28147-89 MAC; past 1024 bytes the key is meshed (RFC 4357).
	 */
	@ParameterizedTest
	@CsvSource({ "100, ceb304ba", "1024, f01e9d45", "1040, 20c7ae02" })
	void macGivesTheKnownAnswer(int length, String expected) throws Exception
	{
		byte[] message = new byte[length];
		// (byte) i wraps past 127 and repeats every 256 (byte 300 holds 44), so longer messages
		// cycle through 0..255.
		for (int i = 0; i < length; i++)
			message[i] = (byte)i;
		Mac mac = Mac.getInstance("GOST28147-89", "ViPNet");
		// The spec fixes CryptoPro_A, the set the expected tags were made with.
		mac.init(key00to1f(), new Gost28147MacParameterSpec(Gost28147ParamSet.CryptoPro_A));
		// 1040 is 1024 plus two blocks, so that case covers data after the key changes.
		assertArrayEquals(Hex.decode(expected), mac.doFinal(message));
	}

	@Test
	void macChangesWhenOneByteChanges() throws Exception
	{
		Mac mac = Mac.getInstance("GOST28147-89", "ViPNet");
		// Without a spec, the MAC's default parameter set applies.
		mac.init(key00to1f());
		byte[] original = mac.doFinal(MESSAGE);
		byte[] changed = MESSAGE.clone();
		// Only one bit of one byte changes.
		changed[30] ^= 1;
		// The tag is 4 bytes, a 32-bit MAC.
		assertEquals(4, original.length);
		// The first doFinal reset the Mac, so the second tag starts again from the same key.
		assertFalse(Arrays.equals(original, mac.doFinal(changed)));
	}
}
