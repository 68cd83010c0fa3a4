package ru.meldator.crypto.gost3411;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost28147.Gost28147MacParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost28147.Gost28147SecretKeyFactorySpi;
import ru.meldator.crypto.gost28147.Gost28147SecretKeySpec;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;

/**
 * This is the base {@link MacSpi} implementation of an HMAC using
 * the GOST R 34.11 hash algorithms.
 * Subclasses of this class define the hash function - 94 CryptoPro
 * or GOST R 34.11-2012. Keys must be {@link Gost28147SecretKey}
 * or {@link GostMasterSecretKey} instances.
 */
@ExcludeObfuscation
public abstract class GostR3411HMacSpi extends MacSpi implements Cloneable, Disposable, Inspectable {
 /** Константы, используемые для дополнения ключа (32 байта). */
 private static final byte[] IPAD_KEY_PADDING = {(byte) 0x36, (byte) 0x36, (byte) 0x36,
  (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
  (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
  (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
  (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
  (byte) 0x36};
 /** Константы, используемые для дополнения ключа (32 байта). */
 private static final byte[] OPAD_KEY_PADDING = {(byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
  (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
  (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
  (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
  (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
  (byte) 0x5C};
 /** Константы, используемые для дополнения мастер ключа (16 байт). */
 private static final byte[] IPAD_MASTER_KEY_PADDING =
  {(byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
   (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36, (byte) 0x36,
   (byte) 0x36, (byte) 0x36};
 /** Константы, используемые для дополнения мастер ключа (16 байт). */
 private static final byte[] OPAD_MASTER_KEY_PADDING =
  {(byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
   (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C, (byte) 0x5C,
   (byte) 0x5C, (byte) 0x5C};

 /** Внутренний дайджест. */
 private GostR3411Digest innerDigest;
 /** Внешний дайджест. */
 private GostR3411Digest outerDigest;
 /** Флаг, надо ли дополнять ключ константами. */
 private boolean keyPadding;
 /** Ключ ГОСТ 28147-89 (если задан). */
 private Gost28147SecretKey key;
 /** Мастер ключ (если ключ мастер). */
 private GostMasterSecretKey masterSecretKey;

 /**
  * The inner and outer digests must be separate objects of the same algorithm, since both hold
  * state during engineDoFinal; every subclass passes two new instances.
  */
 GostR3411HMacSpi(GostR3411Digest outerDigest, GostR3411Digest innerDigest, boolean keyPadding) {
  super();

  this.outerDigest = outerDigest;
  this.innerDigest = innerDigest;
  this.keyPadding = keyPadding;
 }

 /** {@inheritDoc} */
 @Override
 public final void dispose() {
  // Keys are dropped and both digests cleared and set to null, so the instance cannot compute
  // again afterwards.
  this.key = null;
  this.masterSecretKey = null;

  if (innerDigest != null) {
   innerDigest.engineClearBuffer();
   innerDigest = null;
  }

  if (outerDigest != null) {
   outerDigest.engineClearBuffer();
   outerDigest = null;
  }
 }

 /** {@inheritDoc} */
 @Override
 protected final int engineGetMacLength() {
  return outerDigest.engineGetDigestLength();
 }

 /** {@inheritDoc} */
 @Override
 public final void engineInit(Key key, AlgorithmParameterSpec params)
  throws InvalidKeyException {
  ClassInspector.inspect(getClass());
  // A null key disposes the instance instead of throwing.
  if (key == null) {
   dispose();
   return;
  }

  if (key instanceof Gost28147SecretKey || key instanceof GostMasterSecretKey) {
   if (key instanceof Gost28147SecretKey) {
    Gost28147SecretKey secretKey = (Gost28147SecretKey) key;
    // A disposed key is refused before any field changes.
    if (secretKey.isDisposed()) {
     throw new InvalidKeyException("key is disposed");
    }

    // Only the reference is kept, because engineReset and engineDoFinal derive the pads from it
    // again each time.
    this.key = secretKey;
    // The key itself feeds the inner digest; 0x36363636 is the ipad byte 0x36 repeated in all four
    // bytes of an int.
    this.key.hmac(innerDigest, 0x36363636);
    // With padding, 32 bytes of 0x36 follow the 32-byte key, filling the 64-byte block of GOST R
    // 34.11-2012; the 94 hash has a 32-byte block and needs none.
    if (keyPadding) {
     innerDigest.engineUpdate(IPAD_KEY_PADDING, 0, IPAD_KEY_PADDING.length);
    }
   } else {
    GostMasterSecretKey masterKey = (GostMasterSecretKey) key;
    if (masterKey.isDisposed()) {
     throw new InvalidKeyException("key is disposed");
    }

    this.key = null;
    this.masterSecretKey = masterKey;
    masterSecretKey.hmac(innerDigest, 0x36363636);
    // The master-key pad is 16 bytes, so together they fill a 64-byte block only for a 48-byte
    // master key.
    if (keyPadding) {
     innerDigest.engineUpdate(IPAD_MASTER_KEY_PADDING, 0, IPAD_MASTER_KEY_PADDING.length);
    }
   }
  } else {
   throw new InvalidKeyException(
    String.format("unsupported %s/%s key", key.getAlgorithm(), key.getFormat()));
  }
 }

 /** {@inheritDoc} */
 @Override
 public final void engineUpdate(byte input) {
  // Message data goes only to the inner digest; the outer one is fed during finalization.
  innerDigest.engineUpdate(input);
 }

 /** {@inheritDoc} */
 @Override
 public final void engineUpdate(byte[] input, int offset, int len) {
  innerDigest.engineUpdate(input, offset, len);
 }

 /** {@inheritDoc} */
 @Override
 public final byte[] engineDoFinal() {
  ClassInspector.inspect(getClass());
  try {
   // The GOST 28147-89 key is used if engineInit stored one, otherwise the master key.
   if (key != null) {
    key.hmac(outerDigest, 0x5C5C5C5C);
    if (keyPadding) {
     outerDigest.engineUpdate(OPAD_KEY_PADDING, 0, OPAD_KEY_PADDING.length);
    }
   } else {
    masterSecretKey.hmac(outerDigest, 0x5C5C5C5C);
    if (keyPadding) {
     outerDigest.engineUpdate(OPAD_MASTER_KEY_PADDING, 0, OPAD_MASTER_KEY_PADDING.length);
    }
   }

   // Order matters: the result is H(opad key block || H(ipad key block || message)), so the outer
   // key block must go in before the inner result.
   byte[] innerDigestValue = innerDigest.engineDigest();
   outerDigest.engineUpdate(innerDigestValue, 0, innerDigestValue.length);
   return outerDigest.engineDigest();
  } finally {
   // This is in finally so that the inner digest is keyed again for the next message even when
   // hashing throws.
   engineReset();
  }
 }

 /** {@inheritDoc} */
 @Override
 public final void engineReset() {
  ClassInspector.inspect(getClass());
  // Re-primes the inner digest with the ipad key block, so data after a reset starts a new MAC;
  // the outer digest is keyed only in engineDoFinal. Without a key there is nothing to prime.
  if (key != null) {
   key.hmac(innerDigest, 0x36363636);
   if (keyPadding) {
    innerDigest.engineUpdate(IPAD_KEY_PADDING, 0, IPAD_KEY_PADDING.length);
   }
  } else if (masterSecretKey != null) {
   masterSecretKey.hmac(innerDigest, 0x36363636);
   if (keyPadding) {
    innerDigest.engineUpdate(IPAD_MASTER_KEY_PADDING, 0, IPAD_MASTER_KEY_PADDING.length);
   }
  }
 }

 /** {@inheritDoc} */
 @Override
 public final GostR3411HMacSpi clone() throws CloneNotSupportedException {
  // The digests are cloned so the copy hashes independently; the key fields stay shared by
  // reference.
  GostR3411HMacSpi copy = (GostR3411HMacSpi) super.clone();

  copy.innerDigest = innerDigest.clone();
  copy.outerDigest = outerDigest.clone();
  copy.keyPadding = this.keyPadding;

  return copy;
 }

 /** {@inheritDoc} */
 @Override
 protected final void finalize() throws Throwable {
  // Clears keys and buffers if the object is collected without an explicit dispose.
  dispose();
  super.finalize();
 }

 /**
  * Хелпер функция для самотестирования дочерних инстансов.
  *
  * @param impl - HMAC являющийся испытуемым.
  * @param expectedHmac - ожидаемые значение HMAC.
  *
  * @return {@code true} - если инстанс работает правильно.
  *
  * @throws Exception - если возникла ошибка.
  */
 protected final boolean doSelfTest(GostR3411HMacSpi impl, byte[] expectedHmac) throws Exception {
  // Known-answer test with a fixed 32-byte key and a 32-byte message, run on a fresh instance
  // supplied by the subclass.
  Gost28147SecretKeySpec keySpec = new Gost28147SecretKeySpec(TEST_KEY_BYTES);
  Gost28147SecretKeyFactorySpi factory = new Gost28147SecretKeyFactorySpi();

  impl.engineInit(
   factory.engineGenerateSecret(keySpec), new Gost28147MacParameterSpec(Gost28147ParamSet.CryptoPro_A));
  impl.engineUpdate(TEST_MESSAGE, 0, TEST_MESSAGE.length);

  byte[] digest = impl.engineDoFinal();
  // Any mismatch gives false; exceptions from key creation or hashing propagate.
  return Arrays.equals(digest, expectedHmac);
 }

 /** Ключ, используемый для тестирования. */
 private static final byte[] TEST_KEY_BYTES =
  {0x76, 0x69, 0x0B, (byte) 0xBF, 0x30, 0x7D, (byte) 0xCD, (byte) 0xEF, 0x04, (byte) 0x96, (byte)
    0xEC,
   (byte) 0xA5, 0x38, (byte) 0xAC, (byte) 0xF4, 0x38, (byte) 0xA9, 0x6F, 0x77, (byte) 0xA8, 0x63,
   (byte) 0xD3, 0x76, (byte) 0xB6, 0x73, (byte) 0xD2, (byte) 0x89, 0x46, 0x55, (byte) 0x94,
   (byte) 0x8D, (byte) 0xAA};

 /** Сообщение, используемое для тестирования. */
 private static final byte[] TEST_MESSAGE =
  {0x51, 0x3E, 0x39, (byte) 0xBA, 0x5A, (byte) 0xBF, 0x76, 0x27, 0x6A, 0x40, (byte) 0xB1, 0x46,
   (byte) 0x8E, 0x42, 0x27, 0x00, (byte) 0xF1, 0x28, (byte) 0xBC, 0x00, (byte) 0xCA, 0x6C,
   (byte) 0xD3, (byte) 0x93, (byte) 0xD8, (byte) 0xD4, (byte) 0xA7, (byte) 0x80, 0x1C, (byte) 0xC3,
   0x29, 0x14};

 /**
  * Реализация HMAC для алгоритма ГОСТ Р 34.11-94 с параметрами из CryptoPro.
  */
 @ExcludeObfuscation
 public static final class HMAC_94 extends GostR3411HMacSpi {
  /**
   * Expected 32-byte HMAC of TEST_MESSAGE under TEST_KEY_BYTES.
   */
  private static final byte[] EXPECTED_HMAC =
   Hex.decode("950c034ab1a082cf1cf288aae0dabc2610688392a35f5b69d577e0b89ace8bca");

  public HMAC_94() {
   // No key padding, because the 94 hash block is 32 bytes, the same as the key.
   super(new GostR341194CryptoProDigestSpi(), new GostR341194CryptoProDigestSpi(), false);
  }

  /** {@inheritDoc} */
  @Override
  public final boolean doSelfTest() throws Exception {
   return doSelfTest(new HMAC_94(), EXPECTED_HMAC);
  }
 }

 /**
  * Реализация HMAC для алгоритма ГОСТ Р 34.11-2012 c длиной 256bit.
  */
 @ExcludeObfuscation
 public static final class HMAC_12_256 extends GostR3411HMacSpi {
  private static final byte[] EXPECTED_HMAC =
   Hex.decode("7d81f6eb811a1b511641ea740fd780753952d5cac5cf219e43989aa281e027c9");

  public HMAC_12_256() {
   // Key padding is on because the 2012 hash block is 64 bytes; the 512-bit variant does the same.
   super(new GostR341112v256Spi(), new GostR341112v256Spi(), true);
  }

  /** {@inheritDoc} */
  @Override
  public final boolean doSelfTest() throws Exception {
   return doSelfTest(new HMAC_12_256(), EXPECTED_HMAC);
  }
 }

 /**
  * Реализация HMAC для алгоритма ГОСТ Р 34.11-2012 c длиной 512bit.
  */
 @ExcludeObfuscation
 public static final class HMAC_12_512 extends GostR3411HMacSpi {
  /**
   * Expected 64-byte HMAC, matching the 512-bit output length.
   */
  private static final byte[] EXPECTED_HMAC =
   Hex.decode("f3e3f17b68e3e311cac8e0649b9da3ee258a3275087ae2391348b5f098e20239175eef177aa39c70b9b007044d74fefee5601c77b4d982fb3a6799917a2046cf");

  public HMAC_12_512() {
   super(new GostR341112v512Spi(), new GostR341112v512Spi(), true);
  }

  /** {@inheritDoc} */
  @Override
  public final boolean doSelfTest() throws Exception {
   return doSelfTest(new HMAC_12_512(), EXPECTED_HMAC);
  }
 }
}
