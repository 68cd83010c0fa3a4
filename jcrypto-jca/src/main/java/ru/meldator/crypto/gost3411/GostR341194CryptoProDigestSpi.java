/*
 * GOST R 34.11-94 digest bound to one fixed parameter set, whose S-box words and initial value
 * drive the inherited step function. doSelfTest hashes the 32-byte test message with a fresh
 * instance and checks it against TEST_VALUE.
 */
package ru.meldator.crypto.gost3411;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Реализация алгоритма хэширования ГОСТ Р 34.11-94
 * с набором параметров {@link GostR3411ParamSet#cryptoProParamSet}.
 */
@ExcludeObfuscation
public final class GostR341194CryptoProDigestSpi extends GostR3411DigestSpi {
 /** Хэш TEST_MESSAGE с параметрами CryptoPro (RFC 5831). */
 private static final byte[] TEST_VALUE = {
  (byte) 0x2C, (byte) 0xEF, (byte) 0xC2, (byte) 0xF7, (byte) 0xB7, (byte) 0xBD, (byte) 0xC5,
  (byte) 0x14, (byte) 0xE1, (byte) 0x8E, (byte) 0xA5, (byte) 0x7F, (byte) 0xA7, (byte) 0x4F,
  (byte) 0xF3, (byte) 0x57, (byte) 0xE7, (byte) 0xFA, (byte) 0x17, (byte) 0xD6, (byte) 0x52,
  (byte) 0xC7, (byte) 0x5F, (byte) 0x69, (byte) 0xCB, (byte) 0x1B, (byte) 0xE7, (byte) 0x89,
  (byte) 0x3E, (byte) 0xDE, (byte) 0x48, (byte) 0xEB};

 /**
  * Конструктор.
  */
 public GostR341194CryptoProDigestSpi() {
  // The superclass stores this set and reads its initial value in resetState right away, so the
  // set must not be null.
  super(GostR3411ParamSet.cryptoProParamSet);
 }

 /** {@inheritDoc} */
 @Override
 public final boolean doSelfTest() throws Exception {
  return doSelfTest(new GostR341194CryptoProDigestSpi(), TEST_MESSAGE, TEST_VALUE);
 }
}
