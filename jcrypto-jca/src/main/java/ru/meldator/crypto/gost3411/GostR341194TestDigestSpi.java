/*
 * Provides the GOST R 34.11-94 digest with the test parameter set; all hashing comes from
 * GostR3411DigestSpi, and this class adds only a known-answer self-test.
 */
package ru.meldator.crypto.gost3411;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Реализация алгоритма хэширования ГОСТ Р 34.11-94
 * с набором параметров {@link GostR3411ParamSet#testParamSet}.
 */
@ExcludeObfuscation
public final class GostR341194TestDigestSpi extends GostR3411DigestSpi {
 /**
  * Expected 32-byte digest of TEST_MESSAGE under the test parameter set.
  */
 private static final byte[] TEST_VALUE = {
  (byte) 0xB1, (byte) 0xC4, (byte) 0x66, (byte) 0xD3, (byte) 0x75, (byte) 0x19, (byte) 0xB8,
  (byte) 0x2E, (byte) 0x83, (byte) 0x19, (byte) 0x81, (byte) 0x9F, (byte) 0xF3, (byte) 0x25,
  (byte) 0x95, (byte) 0xE0, (byte) 0x47, (byte) 0xA2, (byte) 0x8C, (byte) 0xB6, (byte) 0xF8,
  (byte) 0x3E, (byte) 0xFF, (byte) 0x1C, (byte) 0x69, (byte) 0x16, (byte) 0xA8, (byte) 0x15,
  (byte) 0xA6, (byte) 0x37, (byte) 0xFF, (byte) 0xFA};

 /**
  * Конструктор.
  */
 public GostR341194TestDigestSpi() {
  // Selects the S-box and initial value that every digest from this instance uses.
  super(GostR3411ParamSet.testParamSet);
 }

 /** {@inheritDoc} */
 @Override
 public final boolean doSelfTest() throws Exception {
  // Hashes TEST_MESSAGE on a fresh instance, so this object's buffered state is left untouched.
  return doSelfTest(new GostR341194TestDigestSpi(), TEST_MESSAGE, TEST_VALUE);
 }
}
