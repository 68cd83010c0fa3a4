/*
 * Streebog with a 64-byte output, starting from a zeroed hash state and returning all eight hash
 * words. The self-test compares a fresh instance's hash of the shared test message with
 * TEST_VALUE.
 */
package ru.meldator.crypto.gost3411;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Реализация алгоритма хэширования ГОСТ Р 34.11-2012 с длиной хэша 512 бит.
 */
@ExcludeObfuscation
public final class GostR341112v512Spi extends Streebog {
 /** Хэш сообщения M1 (RFC 6986, пример 1). */
 private static final byte[] TEST_VALUE = {
  (byte) 0x1B, (byte) 0x54, (byte) 0xD0, (byte) 0x1A, (byte) 0x4A, (byte) 0xF5, (byte) 0xB9,
  (byte) 0xD5, (byte) 0xCC, (byte) 0x3D, (byte) 0x86, (byte) 0xD6, (byte) 0x8D, (byte) 0x28,
  (byte) 0x54, (byte) 0x62, (byte) 0xB1, (byte) 0x9A, (byte) 0xBC, (byte) 0x24, (byte) 0x75,
  (byte) 0x22, (byte) 0x2F, (byte) 0x35, (byte) 0xC0, (byte) 0x85, (byte) 0x12, (byte) 0x2B,
  (byte) 0xE4, (byte) 0xBA, (byte) 0x1F, (byte) 0xFA, (byte) 0x00, (byte) 0xAD, (byte) 0x30,
  (byte) 0xF8, (byte) 0x76, (byte) 0x7B, (byte) 0x3A, (byte) 0x82, (byte) 0x38, (byte) 0x4C,
  (byte) 0x65, (byte) 0x74, (byte) 0xF0, (byte) 0x24, (byte) 0xC3, (byte) 0x11, (byte) 0xE2,
  (byte) 0xA4, (byte) 0x81, (byte) 0x33, (byte) 0x2B, (byte) 0x08, (byte) 0xEF, (byte) 0x7F,
  (byte) 0x41, (byte) 0x79, (byte) 0x78, (byte) 0x91, (byte) 0xC1, (byte) 0x64, (byte) 0x6F,
  (byte) 0x48};

 /**
  * Конструктор.
  */
 public GostR341112v512Spi() {
  // Any length other than 32 gives iv = 0. With 64 the output loop starts at word 8 - 64/8 = 0 and
  // writes all eight words.
  super(64);
 }

 /** {@inheritDoc} */
 @Override
 public final boolean doSelfTest() throws Exception {
  // A new instance is used, so the self-test never disturbs data already fed to this one.
  return doSelfTest(new GostR341112v512Spi(), TEST_MESSAGE, TEST_VALUE);
 }
}
