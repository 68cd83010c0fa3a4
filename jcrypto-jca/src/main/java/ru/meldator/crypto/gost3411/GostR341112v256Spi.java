/*
 * Streebog with a 32-byte output. The superclass chooses the 256-bit initial value and keeps only
 * the upper hash words. doSelfTest hashes the shared test message with a fresh instance and
 * compares the result with TEST_VALUE.
 */
package ru.meldator.crypto.gost3411;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Реализация алгоритма хэширования ГОСТ Р 34.11-2012 с длиной хэша 256 бит.
 */
@ExcludeObfuscation
public final class GostR341112v256Spi extends Streebog {
 /** Хэш сообщения M1 (RFC 6986, пример 1). */
 private static final byte[] TEST_VALUE = {
  (byte) 0x9D, (byte) 0x15, (byte) 0x1E, (byte) 0xEF, (byte) 0xD8, (byte) 0x59, (byte) 0x0B,
  (byte) 0x89, (byte) 0xDA, (byte) 0xA6, (byte) 0xBA, (byte) 0x6C, (byte) 0xB7, (byte) 0x4A,
  (byte) 0xF9, (byte) 0x27, (byte) 0x5D, (byte) 0xD0, (byte) 0x51, (byte) 0x02, (byte) 0x6B,
  (byte) 0xB1, (byte) 0x49, (byte) 0xA4, (byte) 0x52, (byte) 0xFD, (byte) 0x84, (byte) 0xE5,
  (byte) 0xE5, (byte) 0x7B, (byte) 0x55, (byte) 0x00};

 /**
  * Конструктор.
  */
 public GostR341112v256Spi() {
  // 32 makes Streebog fill every hash word with 0x0101010101010101 and output only words h[4..7].
  super(32);
 }

 /** {@inheritDoc} */
 @Override
 public final boolean doSelfTest() throws Exception {
  return doSelfTest(new GostR341112v256Spi(), TEST_MESSAGE, TEST_VALUE);
 }
}
