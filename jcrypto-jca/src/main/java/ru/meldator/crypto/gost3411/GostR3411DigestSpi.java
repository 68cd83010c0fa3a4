/*
 * Implements the GOST R 34.11-94 hash over 32-byte blocks. The base class buffers input and calls
 * processBlock for each full block, which advances the chaining value hash, the checksum sum and
 * the byte count length. finish then hashes any padded tail, a length block and the checksum, in
 * that order. resetState restores all three fields and clone deep-copies them.
 */
package ru.meldator.crypto.gost3411;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost28147.Gost28147Engine;

/**
 * Алгоритм хэширования ГОСТ Р 34.11-94 (RFC 5831) с заданным набором параметров.
 * Числа хранятся младшим байтом вперед.
 */
public abstract class GostR3411DigestSpi extends GostR3411Digest {
 /** Сообщение для самотестирования (32 байта). */
 protected static final byte[] TEST_MESSAGE =
  "This is message, length=32 bytes".getBytes(StandardCharsets.US_ASCII);

 /** Константа C3 шага хэширования. */
 private static final byte[] C3 = {
  0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,
  (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00,
  0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF,
  (byte) 0xFF, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF};

 /** Набор параметров. */
 private final GostR3411ParamSet paramSet;
 /** Текущее значение хэша H. */
 private byte[] hash = new byte[32];
 /** Контрольная сумма блоков. */
 private byte[] sum = new byte[32];
 /** Число обработанных байт. */
 private long length;

 GostR3411DigestSpi(GostR3411ParamSet paramSet) {
  super(32, 32);
  this.paramSet = paramSet;
  // Sets hash to the parameter set's initial value; the base constructor does not call resetState.
  resetState();
 }

 @Override
 final void processBlock(byte[] block, int offset) {
  step(block, offset);
  add(sum, block, offset);
  length += 32;
 }

 @Override
 final void finish(byte[] block, int count, byte[] out) {
  // An empty tail adds no block. A partial one arrives zero-padded by engineClearBuffer, yet only
  // count bytes are added to length.
  if (count > 0) {
   step(block, 0);
   add(sum, block, 0);
   length += count;
  }
  byte[] bits = new byte[32];
  // Bit length as a 256-bit number: length << 3 gives the low 64 bits and length >>> 61 the three
  // bits shifted out, so 32 bytes give 256.
  ByteOrder.LittleEndian.longToBytes(length << 3, bits, 0);
  ByteOrder.LittleEndian.intToBytes((int) (length >>> 61), bits, 8);
  // These two blocks update only hash, not sum or length.
  step(bits, 0);
  step(sum, 0);
  System.arraycopy(hash, 0, out, 0, 32);
 }

 @Override
 final void resetState() {
  System.arraycopy(paramSet.getInitialValue(), 0, hash, 0, 32);
  Arrays.fill(sum, (byte) 0);
  length = 0;
 }

 /** {@inheritDoc} */
 @Override
 public GostR3411DigestSpi clone() throws CloneNotSupportedException {
  GostR3411DigestSpi copy = (GostR3411DigestSpi) super.clone();
  copy.hash = hash.clone();
  copy.sum = sum.clone();
  return copy;
 }

 /** Сумма по модулю 2^256. */
 private static void add(byte[] acc, byte[] block, int offset) {
  int carry = 0;
  for (int i = 0; i < 32; i++) {
   // carry is at most 255 + 255 + 1 = 511, so after the shift it is 0 or 1; the carry out of byte
   // 31 is dropped.
   carry += (acc[i] & 0xFF) + (block[offset + i] & 0xFF);
   acc[i] = (byte) carry;
   carry >>>= 8;
  }
 }

 /** Преобразование A: сдвиг на 64 бита, старшее слово y1 ^ y2. */
 private static void a(byte[] y) {
  byte[] top = new byte[8];
  for (int i = 0; i < 8; i++) {
   top[i] = (byte) (y[i] ^ y[i + 8]);
  }
  System.arraycopy(y, 8, y, 0, 24);
  System.arraycopy(top, 0, y, 24, 8);
 }

 /** Преобразование psi, применяемое {@code times} раз. */
 private static void psi(byte[] y, int times) {
  for (; times > 0; times--) {
   byte lo = (byte) (y[0] ^ y[2] ^ y[4] ^ y[6] ^ y[24] ^ y[30]);
   byte hi = (byte) (y[1] ^ y[3] ^ y[5] ^ y[7] ^ y[25] ^ y[31]);
   System.arraycopy(y, 2, y, 0, 30);
   y[30] = lo;
   y[31] = hi;
  }
 }

 /** Шаговая функция хэширования: H = f(H, M). */
 private void step(byte[] m, int offset) {
  // u starts as H and v as the block. Each pass i yields one key and encrypts bytes 8i..8i+7 of H
  // into s.
  byte[] u = hash.clone();
  byte[] v = Arrays.copyOfRange(m, offset, offset + 32);
  byte[] s = new byte[32];
  int[] key = new int[16];
  int[] half = new int[2];
  for (int i = 0; i < 4; i++) {
   // Later keys shift u once and v twice; only the third key also XORs C3 into u.
   if (i > 0) {
    a(u);
    if (i == 2) {
     for (int j = 0; j < 32; j++) {
      u[j] ^= C3[j];
     }
    }
    a(v);
    a(v);
   }
   // Ключ K = P(U ^ V): байт 8j + k переходит на место j + 4k.
   for (int k = 0; k < 8; k++) {
    key[k] = (u[k] ^ v[k]) & 0xFF | ((u[8 + k] ^ v[8 + k]) & 0xFF) << 8
     | ((u[16 + k] ^ v[16 + k]) & 0xFF) << 16 | (u[24 + k] ^ v[24 + k]) << 24;
   }
   half[0] = ByteOrder.LittleEndian.bytesToInt(hash, 8 * i);
   half[1] = ByteOrder.LittleEndian.bytesToInt(hash, 8 * i + 4);
   Gost28147Engine.encryptKeyed(half, paramSet.getSboxWords(), key);
   ByteOrder.LittleEndian.intToBytes(half[0], s, 8 * i);
   ByteOrder.LittleEndian.intToBytes(half[1], s, 8 * i + 4);
  }
  // Output transform: psi twelve times, XOR M, psi once, XOR the old H, then psi 61 times.
  psi(s, 12);
  for (int j = 0; j < 32; j++) {
   s[j] ^= m[offset + j];
  }
  psi(s, 1);
  for (int j = 0; j < 32; j++) {
   s[j] ^= hash[j];
  }
  psi(s, 61);
  hash = s;
 }
}
