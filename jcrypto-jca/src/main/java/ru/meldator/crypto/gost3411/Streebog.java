/*
 * Implements Streebog over 64-byte blocks held as eight little-endian longs, least significant
 * word first. The base class buffers input and calls processBlock for each full block, which
 * compresses with counter n, then advances n by 512 bits and adds the block to sigma. finish pads
 * and compresses the tail, then compresses n and sigma under a zero counter. The static block
 * prebuilds the LPS tables and reorders the round constants, and compress relies on both.
 */
package ru.meldator.crypto.gost3411;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.meldator.common.util.ByteOrder;

/**
 * Функция хэширования ГОСТ Р 34.11-2012 (RFC 6986) для длин 256 и 512 бит.
 * Числа хранятся младшим байтом (и словом) вперед, поэтому байты сообщения и хэша
 * идут в порядке, обратном записи векторов в RFC 6986.
 */
abstract class Streebog extends GostR3411Digest {
 /** Сообщение M1 из RFC 6986 для самотестирования (63 байта). */
 static final byte[] TEST_MESSAGE =
  "012345678901234567890123456789012345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);

 /** Подстановка pi (RFC 6986, 5.2). */
 private static final int[] PI = {
  252, 238, 221, 17, 207, 110, 49, 22, 251, 196, 250, 218, 35, 197, 4, 77,
  233, 119, 240, 219, 147, 46, 153, 186, 23, 54, 241, 187, 20, 205, 95, 193,
  249, 24, 101, 90, 226, 92, 239, 33, 129, 28, 60, 66, 139, 1, 142, 79,
  5, 132, 2, 174, 227, 106, 143, 160, 6, 11, 237, 152, 127, 212, 211, 31,
  235, 52, 44, 81, 234, 200, 72, 171, 242, 42, 104, 162, 253, 58, 206, 204,
  181, 112, 14, 86, 8, 12, 118, 18, 191, 114, 19, 71, 156, 183, 93, 135,
  21, 161, 150, 41, 16, 123, 154, 199, 243, 145, 120, 111, 157, 158, 178, 177,
  50, 117, 25, 61, 255, 53, 138, 126, 109, 84, 198, 128, 195, 189, 13, 87,
  223, 245, 36, 169, 62, 168, 67, 201, 215, 121, 214, 246, 124, 34, 185, 3,
  224, 15, 236, 222, 122, 148, 176, 188, 220, 232, 40, 80, 78, 51, 10, 74,
  167, 151, 96, 115, 30, 0, 98, 68, 26, 184, 56, 130, 100, 159, 38, 65,
  173, 69, 70, 146, 39, 94, 85, 47, 140, 163, 165, 125, 105, 213, 149, 59,
  7, 88, 179, 64, 134, 172, 29, 247, 48, 55, 107, 228, 136, 217, 231, 137,
  225, 27, 131, 73, 76, 63, 248, 254, 141, 83, 170, 144, 202, 216, 133, 97,
  32, 113, 103, 164, 45, 43, 9, 91, 203, 155, 37, 208, 190, 229, 108, 82,
  89, 166, 116, 210, 230, 244, 180, 192, 209, 102, 175, 194, 57, 75, 99, 182};

 /** Строки матрицы A линейного преобразования l (RFC 6986, 5.4). */
 private static final long[] A = {
  0x8e20faa72ba0b470L, 0x47107ddd9b505a38L, 0xad08b0e0c3282d1cL, 0xd8045870ef14980eL,
  0x6c022c38f90a4c07L, 0x3601161cf205268dL, 0x1b8e0b0e798c13c8L, 0x83478b07b2468764L,
  0xa011d380818e8f40L, 0x5086e740ce47c920L, 0x2843fd2067adea10L, 0x14aff010bdd87508L,
  0x0ad97808d06cb404L, 0x05e23c0468365a02L, 0x8c711e02341b2d01L, 0x46b60f011a83988eL,
  0x90dab52a387ae76fL, 0x486dd4151c3dfdb9L, 0x24b86a840e90f0d2L, 0x125c354207487869L,
  0x092e94218d243cbaL, 0x8a174a9ec8121e5dL, 0x4585254f64090fa0L, 0xaccc9ca9328a8950L,
  0x9d4df05d5f661451L, 0xc0a878a0a1330aa6L, 0x60543c50de970553L, 0x302a1e286fc58ca7L,
  0x18150f14b9ec46ddL, 0x0c84890ad27623e0L, 0x0642ca05693b9f70L, 0x0321658cba93c138L,
  0x86275df09ce8aaa8L, 0x439da0784e745554L, 0xafc0503c273aa42aL, 0xd960281e9d1d5215L,
  0xe230140fc0802984L, 0x71180a8960409a42L, 0xb60c05ca30204d21L, 0x5b068c651810a89eL,
  0x456c34887a3805b9L, 0xac361a443d1c8cd2L, 0x561b0d22900e4669L, 0x2b838811480723baL,
  0x9bcf4486248d9f5dL, 0xc3e9224312c8c1a0L, 0xeffa11af0964ee50L, 0xf97d86d98a327728L,
  0xe4fa2054a80b329cL, 0x727d102a548b194eL, 0x39b008152acb8227L, 0x9258048415eb419dL,
  0x492c024284fbaec0L, 0xaa16012142f35760L, 0x550b8e9e21f7a530L, 0xa48b474f9ef5dc18L,
  0x70a6a56e2440598eL, 0x3853dc371220a247L, 0x1ca76e95091051adL, 0x0edd37c48a08a6d8L,
  0x07e095624504536cL, 0x8d70c431ac02a736L, 0xc83862965601dd1bL, 0x641c314b2b8ee083L};

 /** Итерационные константы C1..C12 (RFC 6986, 6), старшее слово первым. */
 private static final long[][] C = {
  {0xb1085bda1ecadae9L, 0xebcb2f81c0657c1fL, 0x2f6a76432e45d016L, 0x714eb88d7585c4fcL,
   0x4b7ce09192676901L, 0xa2422a08a460d315L, 0x05767436cc744d23L, 0xdd806559f2a64507L},
  {0x6fa3b58aa99d2f1aL, 0x4fe39d460f70b5d7L, 0xf3feea720a232b98L, 0x61d55e0f16b50131L,
   0x9ab5176b12d69958L, 0x5cb561c2db0aa7caL, 0x55dda21bd7cbcd56L, 0xe679047021b19bb7L},
  {0xf574dcac2bce2fc7L, 0x0a39fc286a3d8435L, 0x06f15e5f529c1f8bL, 0xf2ea7514b1297b7bL,
   0xd3e20fe490359eb1L, 0xc1c93a376062db09L, 0xc2b6f443867adb31L, 0x991e96f50aba0ab2L},
  {0xef1fdfb3e81566d2L, 0xf948e1a05d71e4ddL, 0x488e857e335c3c7dL, 0x9d721cad685e353fL,
   0xa9d72c82ed03d675L, 0xd8b71333935203beL, 0x3453eaa193e837f1L, 0x220cbebc84e3d12eL},
  {0x4bea6bacad474799L, 0x9a3f410c6ca92363L, 0x7f151c1f1686104aL, 0x359e35d7800fffbdL,
   0xbfcd1747253af5a3L, 0xdfff00b723271a16L, 0x7a56a27ea9ea63f5L, 0x601758fd7c6cfe57L},
  {0xae4faeae1d3ad3d9L, 0x6fa4c33b7a3039c0L, 0x2d66c4f95142a46cL, 0x187f9ab49af08ec6L,
   0xcffaa6b71c9ab7b4L, 0x0af21f66c2bec6b6L, 0xbf71c57236904f35L, 0xfa68407a46647d6eL},
  {0xf4c70e16eeaac5ecL, 0x51ac86febf240954L, 0x399ec6c7e6bf87c9L, 0xd3473e33197a93c9L,
   0x0992abc52d822c37L, 0x06476983284a0504L, 0x3517454ca23c4af3L, 0x8886564d3a14d493L},
  {0x9b1f5b424d93c9a7L, 0x03e7aa020c6e4141L, 0x4eb7f8719c36de1eL, 0x89b4443b4ddbc49aL,
   0xf4892bcb929b0690L, 0x69d18d2bd1a5c42fL, 0x36acc2355951a8d9L, 0xa47f0dd4bf02e71eL},
  {0x378f5a541631229bL, 0x944c9ad8ec165fdeL, 0x3a7d3a1b25894224L, 0x3cd955b7e00d0984L,
   0x800a440bdbb2ceb1L, 0x7b2b8a9aa6079c54L, 0x0e38dc92cb1f2a60L, 0x7261445183235adbL},
  {0xabbedea680056f52L, 0x382ae548b2e4f3f3L, 0x8941e71cff8a78dbL, 0x1fffe18a1b336103L,
   0x9fe76702af69334bL, 0x7a1e6c303b7652f4L, 0x3698fad1153bb6c3L, 0x74b4c7fb98459cedL},
  {0x7bcd9ed0efc889fbL, 0x3002c6cd635afe94L, 0xd8fa6bbbebab0761L, 0x2001802114846679L,
   0x8a1d71efea48b9caL, 0xefbacd1d7d476e98L, 0xdea2594ac06fd85dL, 0x6bcaa4cd81f32d1bL},
  {0x378ee767f11631baL, 0xd21380b00449b17aL, 0xcda43c32bcdf1d77L, 0xf82012d430219f9bL,
   0x5d80ef9d1891cc86L, 0xe71da4aa88e12852L, 0xfaf417d5d9b21b99L, 0x48bc924af11bd720L}};

 /** Таблицы преобразования LPS: T[j][v] = l(pi(v) на месте байта j). */
 private static final long[][] T = new long[8][256];

 static {
  // Each T[j][v] folds substitution and linear map together: bit b of pi(v) sitting in byte j
  // selects matrix row 63 - 8j - b, and the selected rows are XORed. For example, j = 0 and b = 0
  // select A[63].
  for (int j = 0; j < 8; j++) {
   for (int v = 0; v < 256; v++) {
    for (int b = 0; b < 8; b++) {
     if ((PI[v] >>> b & 1) != 0) {
      T[j][v] ^= A[63 - 8 * j - b];
     }
    }
   }
  }
  // Swaps words i and 7 - i so each constant is least significant word first, matching h and the
  // block words; this runs once, at class load.
  for (long[] c : C) {
   for (int i = 0; i < 4; i++) {
    long w = c[i];
    c[i] = c[7 - i];
    c[7 - i] = w;
   }
  }
 }

 /** Начальное значение слов хэша. */
 private final long iv;
 /** Текущий хэш h. */
 private long[] h = new long[8];
 /** Число обработанных бит N. */
 private long[] n = new long[8];
 /** Сумма блоков Sigma. */
 private long[] sigma = new long[8];

 Streebog(int digestLength) {
  super(digestLength, 64);
  // Only a 32-byte digest uses the all-0x01 initial value; any other length starts from zero.
  this.iv = digestLength == 32 ? 0x0101010101010101L : 0L;
  resetState();
 }

 @Override
 final void processBlock(byte[] block, int offset) {
  long[] m = words(block, offset);
  // compress must see n before it advances, so the first block is compressed with a zero counter.
  compress(n, m);
  add(n, 512);
  add(sigma, m);
 }

 @Override
 final void finish(byte[] block, int count, byte[] out) {
  // The padding byte 1 goes right after the message bytes. count is below 64, so it fits, and
  // engineClearBuffer has already zeroed the rest. An empty tail is still compressed as the block
  // holding just 1.
  block[count] = 1;
  long[] m = words(block, 0);
  compress(n, m);
  // n grows only by the tail's message bits, so 63 bytes add 504.
  add(n, count << 3);
  add(sigma, m);
  // The final two compressions use a zero counter, first over the bit count, then over sigma.
  compress(new long[8], n);
  compress(new long[8], sigma);
  // Output is the high words h[8 - out.length/8..7]; for 32 bytes that is words 4..7 in order.
  for (int i = 0, first = 8 - out.length / 8; i < out.length / 8; i++) {
   ByteOrder.LittleEndian.longToBytes(h[first + i], out, 8 * i);
  }
 }

 @Override
 final void resetState() {
  // Also the starting point after every digest, since engineReset calls this.
  Arrays.fill(h, iv);
  Arrays.fill(n, 0L);
  Arrays.fill(sigma, 0L);
 }

 /** {@inheritDoc} */
 @Override
 public Streebog clone() throws CloneNotSupportedException {
  Streebog copy = (Streebog) super.clone();
  copy.h = h.clone();
  copy.n = n.clone();
  copy.sigma = sigma.clone();
  return copy;
 }

 /**
  * Reads 64 bytes from offset as eight little-endian words, with word 0 the lowest.
  */
 private static long[] words(byte[] block, int offset) {
  long[] m = new long[8];
  for (int i = 0; i < 8; i++) {
   m[i] = ByteOrder.LittleEndian.bytesToLong(block, offset + 8 * i);
  }
  return m;
 }

 /** Сумма по модулю 2^512. */
 private static void add(long[] acc, long[] x) {
  long carry = 0;
  for (int i = 0; i < 8; i++) {
   long a = acc[i];
   // The sum wrapped if it is unsigned-below the old word, or equal to it while a carry came in
   // (x[i] all ones). The carry out of word 7 is dropped, giving mod 2^512.
   acc[i] = a + x[i] + carry;
   carry = Long.compareUnsigned(acc[i], a) < 0 || carry != 0 && acc[i] == a ? 1 : 0;
  }
 }

 private static void add(long[] acc, long x) {
  // The value is added as the lowest word; bit counts such as 512 or count << 3 fit.
  add(acc, new long[]{x, 0, 0, 0, 0, 0, 0, 0});
 }

 private static long[] xor(long[] a, long[] b) {
  long[] r = new long[8];
  for (int i = 0; i < 8; i++) {
   r[i] = a[i] ^ b[i];
  }
  return r;
 }

 /** Преобразование LPS. */
 private static long[] lps(long[] x) {
  // Output word i is built from byte i of each input word j, looked up in T[j]. That realises the
  // byte transposition, and the tables supply substitution and linear map, so 64 lookups replace
  // the three steps.
  long[] r = new long[8];
  for (int i = 0; i < 8; i++) {
   int shift = i << 3;
   for (int j = 0; j < 8; j++) {
    r[i] ^= T[j][(int) (x[j] >>> shift) & 0xFF];
   }
  }
  return r;
 }

 /** Функция сжатия: h = g_N(h, m). */
 private void compress(long[] counter, long[] m) {
  // Key schedule and cipher run together: k starts as LPS(h ^ counter), and each of the 12
  // constants drives one round. After the loop, t is the last round output and k the final key.
  long[] k = lps(xor(h, counter));
  long[] t = m;
  for (long[] c : C) {
   t = lps(xor(t, k));
   k = lps(xor(k, c));
  }
  for (int i = 0; i < 8; i++) {
   // XORing the final key into t completes the encryption of m; folding in the old h and m gives h
   // = E(m) ^ h ^ m.
   h[i] ^= t[i] ^ k[i] ^ m[i];
  }
 }
}
