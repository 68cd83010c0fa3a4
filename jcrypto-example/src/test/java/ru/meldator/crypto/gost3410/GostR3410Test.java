/*
 * Tests GOST R 34.10 signatures, key pair generation, key encoding and VKO key agreement in the
 * ViPNet provider for the 2001, 2012-256 and 2012-512 algorithms. The helper pair generates keys
 * and uses the provider's default parameter set when the spec is null. sign and verify wrap one
 * Signature use each, and agree runs a one-phase KeyAgreement with a fixed UKM that yields a GOST
 * 28147-89 key. Agreed keys are never read as bytes: assertSameKey proves two keys equal by
 * decrypting with one what the other encrypted. Standard vectors come from GOST R 34.10-2012
 * appendix A.2 and RFC 7836 appendix B.
 */
package ru.meldator.crypto.gost3410;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKeySpec;
import ru.meldator.crypto.random.BioRandomResult;

class GostR3410Test
{
	/**
	 * 8 bytes, used both as the UKM of the agreement and as the IV of the checking cipher.
	 */
	static final byte[] UKM = Hex.decode("1d80603c8544c727");
	static final byte[] MESSAGE = "GOST R 34.10, a message of 37 bytes.".getBytes(StandardCharsets.US_ASCII);

	@BeforeAll
	static void start()
	{
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	static KeyPair pair(String algorithm, AlgorithmParameterSpec spec) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "ViPNet");
		// Without initialize the generator uses its default set, which generatesKeyPairs checks.
		if (spec != null)
			generator.initialize(spec);
		return generator.generateKeyPair();
	}

	static byte[] sign(String algorithm, KeyPair pair, byte[] data) throws Exception
	{
		Signature signature = Signature.getInstance(algorithm, "ViPNet");
		signature.initSign(pair.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] sign) throws Exception
	{
		Signature signature = Signature.getInstance(algorithm, "ViPNet");
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(sign);
	}

	/** The 2012 sets used have m = 4q, where x mod p and x mod q differ for most signatures. */
	static AlgorithmParameterSpec cofactor4(String keyAlgorithm)
	{
		// The set is chosen by the name's suffix: names ending in 512 get set C, names ending in
		// 256 get A_256, and the 2001 names get null, that is the default set.
		return keyAlgorithm.endsWith("512") ? new GostR341012v512KeyPairGeneratorParameterSpec(GostR341012v512ParamSet.C)
				: keyAlgorithm.endsWith("256") ? new GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.A_256) : null;
	}

	/** NONEwith signs the digest itself, so its input is one digest long. */
	@ParameterizedTest
	@CsvSource({
		"NONEwithGOST3410-2001, GOST3410-2001, 32",
		"GOST3411-94withGOST3410-2001, GOST3410-2001, 37",
		"NONEwithGOST3410-2012-256, GOST3410-2012-256, 32",
		"GOST3411-2012-256withGOST3410-2012-256, GOST3410-2012-256, 37",
		"NONEwithGOST3410-2012-512, GOST3410-2012-512, 64",
		"GOST3411-2012-512withGOST3410-2012-512, GOST3410-2012-512, 37"})
	void signsAndVerifies(String algorithm, String keyAlgorithm, int length) throws Exception
	{
		KeyPair pair = pair(keyAlgorithm, cofactor4(keyAlgorithm));
		byte[] data = new byte[length];
		// Math.min copes with either length: 32 takes the first 32 bytes of the message, while 64
		// copies all 37 and leaves 27 zero bytes.
		System.arraycopy(MESSAGE, 0, data, 0, Math.min(length, MESSAGE.length));
		byte[] sign = sign(algorithm, pair, data);
		// The signature is twice the key size: 64 bytes for 256-bit keys and 128 for 512-bit keys.
		assertEquals(keyAlgorithm.endsWith("512") ? 128 : 64, sign.length);
		// Eight more signatures of the same data are each checked, since every one is made with a
		// new random k and comes out different.
		for (int i = 0; i < 8; i++)
			assertTrue(verify(algorithm, pair.getPublic(), data, sign(algorithm, pair, data)));
		assertTrue(verify(algorithm, pair.getPublic(), data, sign));

		// A flipped bit in the data must fail verification; it is flipped back before the
		// signature itself is spoiled.
		data[0] ^= 1;
		assertFalse(verify(algorithm, pair.getPublic(), data, sign));
		data[0] ^= 1;
		sign[sign.length - 1] ^= 1;
		assertFalse(verify(algorithm, pair.getPublic(), data, sign));
	}

	/** GOST R 34.10-2012, appendix A.2: the digest and the signature s || r as the example gives them. */
	@Test
	void verifiesTheStandardExample() throws Exception
	{
		PublicKey key = KeyFactory.getInstance("GOST3410-2012-512", "ViPNet").generatePublic(
				new GostR341012v512PublicKeySpec(GostR341012v512ParamSet.Test_512, new ECPoint(
						new BigInteger("115dc5bc96760c7b48598d8ab9e740d4c4a85a65be33c1815b5c320c854621dd"
								+ "5a515856d13314af69bc5b924c8b4ddff75c45415c1d9dd9dd33612cd530efe1", 16),
						new BigInteger("37c7c90cd40b0f5621dc3ac1b751cfa0e2634fa0503b3d52639f5d7fb72afd61"
								+ "ea199441d943ffe7f0c70a2759a3cdb84c114e1f9339fdf27f35eca93677beec", 16))));
		// NONEwith takes this 64-byte digest exactly as the example gives it, with no hashing.
		byte[] digest = Hex.decode("8c5b0772297d77c64f0c561ddbde7a405a5d7c646c97394341f4936553ee8471"
				+ "91c5b03570141da733c570c1f9b6091b53ab8d4d7c4a4f5c61e0c9accff35437");
		byte[] sign = Hex.decode("1081b394696ffe8e6585e7a9362d26b6325f56778aadbc081c0bfbe933d52ff5"
				+ "823ce288e8c4f362526080df7f70ce406a6eeb1f56919cb92a9853bde73e5b4a"
				+ "2f86fa60a081091a23dd795e1e3c689ee512a3c82ee0dcc2643c78eea8fcacd3"
				+ "5492558486b20f1c9ec197c90699850260c93bcbcd9c5c3317e19344e173ae36");
		assertTrue(verify("NONEwithGOST3410-2012-512", key, digest, sign));
	}

	static Stream<Arguments> generators()
	{
		// 32 fixed bytes; each spec gets its own clone of the array.
		byte[] bio = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		// Each row gives an algorithm, its expected default set, a named set, a spec for that set,
		// and a spec with another set and fixed bio randomness.
		return Stream.of(
				Arguments.of("GOST3410-2001", GostR341001ParamSet.CryptoPro_A, GostR341001ParamSet.CryptoPro_B,
						new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_B),
						new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_C, new BioRandomResult(bio.clone()))),
				Arguments.of("GOST3410-2001DH", GostR341001ParamSet.CryptoPro_XchA, GostR341001ParamSet.CryptoPro_XchB,
						new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_XchB),
						new GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet.CryptoPro_C, new BioRandomResult(bio.clone()))),
				Arguments.of("GOST3410-2012-256", GostR341012v256ParamSet.CryptoPro_A, GostR341012v256ParamSet.A_256,
						new GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.A_256),
						new GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.CryptoPro_C, new BioRandomResult(bio.clone()))),
				Arguments.of("GOST3410-2012-512", GostR341012v512ParamSet.A, GostR341012v512ParamSet.C,
						new GostR341012v512KeyPairGeneratorParameterSpec(GostR341012v512ParamSet.C),
						new GostR341012v512KeyPairGeneratorParameterSpec(GostR341012v512ParamSet.B, new BioRandomResult(bio.clone()))));
	}

	/** Keys from a BioRandomResult are long-term (not ephemeral); the private key gives back its public key. */
	@ParameterizedTest
	@MethodSource("generators")
	void generatesKeyPairs(String algorithm, GostR3410ECParamSet defaultSet, GostR3410ECParamSet namedSet,
			AlgorithmParameterSpec named, GostR3410ECKeyPairGeneratorParameterSpec<?> bio) throws Exception
	{
		// A null spec must fall back to the default set, compared by identity.
		assertSame(defaultSet, ((GostR3410ECPublicKey<?>)pair(algorithm, null).getPublic()).getParamSet());
		assertSame(namedSet, ((GostR3410ECPublicKey<?>)pair(algorithm, named).getPublic()).getParamSet());

		KeyPair pair = pair(algorithm, bio);
		GostR3410ECPublicKey<?> publicKey = (GostR3410ECPublicKey<?>)pair.getPublic();
		assertEquals(algorithm, publicKey.getAlgorithm());
		assertSame(bio.getParamSet(), publicKey.getParamSet());
		assertFalse(publicKey.isEphemeral());
		// generatePublic recomputes Q from the private key, and the result must equal the
		// generated Q.
		assertEquals(publicKey.getPointQ(), ((GostR3410ECPrivateKey<?>)pair.getPrivate()).generatePublic().getPointQ());
	}

	@ParameterizedTest
	@ValueSource(strings = {"GOST3410-2001", "GOST3410-2001DH", "GOST3410-2012-256", "GOST3410-2012-512"})
	void keyFactoryDecodesEncodedKeys(String algorithm) throws Exception
	{
		KeyFactory factory = KeyFactory.getInstance(algorithm, "ViPNet");
		GostR3410ECPublicKey<?> key = (GostR3410ECPublicKey<?>)pair(algorithm, null).getPublic();
		// getEncoded gives the X.509 form, which X509EncodedKeySpec must decode back to the same
		// point, set and bytes.
		GostR3410ECPublicKey<?> decoded = (GostR3410ECPublicKey<?>)factory.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
		assertEquals(key.getPointQ(), decoded.getPointQ());
		assertSame(key.getParamSet(), decoded.getParamSet());
		assertArrayEquals(key.getEncoded(), decoded.getEncoded());
		assertArrayEquals(key.getEncoded(), factory.getKeySpec(decoded, X509EncodedKeySpec.class).getEncoded());

		byte[] offCurve = key.getEncoded();
		// Flipping the last byte changes the point, which then lies off the curve and must be
		// refused.
		offCurve[offCurve.length - 1] ^= 1;
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(offCurve)));
	}

	/**
	 * RFC 7836, appendix B: keys on 512-paramSetA, UKM read little-endian. 256DH gives KEK_VKO (256); 512DH
	 * keeps the first 32 of the 64 bytes of KEK_VKO (512).
	 */
	@ParameterizedTest
	@CsvSource({
		"GOST3410-2012-256DH, c9a9a77320e2cc559ed72dce6f47e2192ccea95fa648670582c054c0ef36c221",
		"GOST3410-2012-512DH, 79f002a96940ce7bde3259a52e015297adaad84597a0d205b50e3e1719f97bfa"})
	void agreementGivesTheRfc7836Key(String algorithm, String kek) throws Exception
	{
		KeyFactory factory = KeyFactory.getInstance("GOST3410-2012-512", "ViPNet");
		// Only the private half takes part in agreement, so the public part is null.
		KeyPair alice = new KeyPair(null, factory.generatePrivate(new GostR341012v512PrivateKeySpec(GostR341012v512ParamSet.A,
				littleEndian("c990ecd972fce84ec4db022778f50fcac726f46708384b8d458304962d7147f8"
						+ "c2db41cef22c90b102f2968404f9b9be6d47c79692d81826b32b8daca43cb667"))));
		GostR341012v512PrivateKeySpec bob = new GostR341012v512PrivateKeySpec(GostR341012v512ParamSet.A,
				littleEndian("48c859f7b6f11585887cc05ec6ef1390cfea739b1a18c0d4662293ef63b79e3b"
						+ "8014070b44918590b4b996acfea4edfbbbcccc8c06edd8bf5bda92a51392d0db"));
		// bob.generatePublic turns the private spec into the public spec that the factory takes.
		SecretKey key = agree(algorithm, alice, factory.generatePublic(bob.generatePublic()));

		// The agreed key must work like a key made from the expected KEK bytes.
		assertSameKey(key, SecretKeyFactory.getInstance("GOST28147-89", "ViPNet").generateSecret(new Gost28147SecretKeySpec(Hex.decode(kek))));
	}

	static BigInteger littleEndian(String hex)
	{
		byte[] bytes = Hex.decode(hex);
		// The first byte is the lowest: "0100" reads as 1, not 256.
		return ByteOrder.LittleEndian.bytesToBigInteger(bytes, 0, bytes.length);
	}

	/** 256-paramSetA and 512-C have cofactor 4; GOST3410-2012-256DH also takes 512-bit keys. */
	@ParameterizedTest
	@CsvSource({
		"GOST3410-2001DH, GOST3410-2001DH",
		"GOST3410-2012-256DH, GOST3410-2012-256",
		"GOST3410-2012-256DH, GOST3410-2012-512",
		"GOST3410-2012-512DH, GOST3410-2012-512"})
	void agreementGivesBothSidesTheSameKey(String algorithm, String keyAlgorithm) throws Exception
	{
		// Both sides draw keys from the same set.
		KeyPair alice = pair(keyAlgorithm, cofactor4(keyAlgorithm));
		KeyPair bob = pair(keyAlgorithm, cofactor4(keyAlgorithm));
		SecretKey aliceKey = agree(algorithm, alice, bob.getPublic());
		// Bob agrees with Alice's public key in the other direction, and both keys must match.
		assertSameKey(aliceKey, agree(algorithm, bob, alice.getPublic()));
	}

	/** What one key encrypts, the other decrypts. */
	static void assertSameKey(SecretKey encrypting, SecretKey decrypting) throws Exception
	{
		// CryptoPro_A with the UKM as IV, the same for both directions.
		Gost28147CipherParameterSpec parameters = new Gost28147CipherParameterSpec(Gost28147ParamSet.CryptoPro_A, UKM);
		Cipher cipher = Cipher.getInstance("GOST28147-89/CBC/PKCS5Padding", "ViPNet");
		cipher.init(Cipher.ENCRYPT_MODE, encrypting, parameters);
		byte[] encrypted = cipher.doFinal(MESSAGE);
		cipher.init(Cipher.DECRYPT_MODE, decrypting, parameters);
		assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
	}

	static SecretKey agree(String algorithm, KeyPair own, PublicKey other) throws Exception
	{
		KeyAgreement agreement = KeyAgreement.getInstance(algorithm, "ViPNet");
		// The UKM goes in through an IvParameterSpec.
		agreement.init(own.getPrivate(), new IvParameterSpec(UKM));
		// With lastPhase true, one phase is enough for two parties.
		agreement.doPhase(other, true);
		// The secret comes out as a GOST 28147-89 key, usable in assertSameKey.
		return agreement.generateSecret("GOST28147-89");
	}

	@Test
	void refusesKeysOfAnotherSizeOrClass() throws Exception
	{
		KeyPair key2001 = pair("GOST3410-2001DH", null);
		KeyPair key256 = pair("GOST3410-2012-256", null);
		KeyPair key512 = pair("GOST3410-2012-512", null);
		// A 512 signature must refuse a 256 private key, and a 2001 signature a 2012-256 public
		// key.
		assertThrows(InvalidKeyException.class, () -> Signature.getInstance("NONEwithGOST3410-2012-512", "ViPNet").initSign(key256.getPrivate()));
		assertThrows(InvalidKeyException.class, () -> Signature.getInstance("GOST3411-94withGOST3410-2001", "ViPNet").initVerify(key256.getPublic()));
		// 512DH must refuse a 2001 key.
		assertThrows(InvalidKeyException.class, () -> KeyAgreement.getInstance("GOST3410-2012-512DH", "ViPNet").init(key2001.getPrivate(), new IvParameterSpec(UKM)));

		KeyAgreement agreement = KeyAgreement.getInstance("GOST3410-2012-256DH", "ViPNet");
		agreement.init(key256.getPrivate(), new IvParameterSpec(UKM));
		// 256DH takes 512-bit keys too, but the peer's key must match its own key's size: a 256
		// private key with a 512 public key is refused.
		assertThrows(InvalidKeyException.class, () -> agreement.doPhase(key512.getPublic(), true));
	}
}
