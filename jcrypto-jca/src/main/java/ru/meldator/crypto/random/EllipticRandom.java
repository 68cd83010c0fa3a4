package ru.meldator.crypto.random;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.util.ModularContext;
import ru.meldator.crypto.util.ProjectivePoint;

/**
 * Эллиптический генератор на кривой ГОСТ Р 34.10-2001 CryptoPro-A. Из состояния s (1 &le; s &lt; q) блок выхода
 * (32 байта, big-endian) равен x(s&middot;R), следующее состояние получается из x(s&middot;P). P &mdash; базовая
 * точка кривой, R &mdash; точка с наименьшим x &gt; 1, чей логарифм по основанию P не известен.
 */
final class EllipticRandom extends RandomSpi {
  private static final BigInteger P = new BigInteger(
      "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16);
  private static final BigInteger Q = new BigInteger(
      "ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16);
  private static final BigInteger B = BigInteger.valueOf(166);
  /** Output for the state 32 x 05. */
  private static final byte[] KNOWN_OUTPUT = Hex.decode(
      "261dfa26ecb8f1d278503e0cacce7f148b2903169039efca7eca6a5cd318c898");
  private static final ProjectivePoint STATE_POINT;
  private static final ProjectivePoint OUTPUT_POINT;

  static {
    ModularContext context = new ModularContext(P);
    BigInteger a = P.subtract(BigInteger.valueOf(3));
    int[][] ab = context.wrap(new BigInteger[] {a, B});
    STATE_POINT = new ProjectivePoint(context, new ECPoint(BigInteger.ONE, new BigInteger(
        "8d91e471e0989cda27df505a453f2b7635294f2ddf23e3b122acc99c9e9f1e14", 16)), ab[0], ab[1], true);
    // p = 3 (mod 4), so a square root of c is c^((p + 1) / 4) when one exists.
    BigInteger x = BigInteger.ONE;
    BigInteger rhs;
    BigInteger y;
    do {
      x = x.add(BigInteger.ONE);
      rhs = x.pow(3).add(a.multiply(x)).add(B).mod(P);
      y = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P);
    } while (!y.multiply(y).mod(P).equals(rhs));
    OUTPUT_POINT = new ProjectivePoint(context, new ECPoint(x, y), ab[0], ab[1], true);
  }

  private BigInteger state;

  /**
   * @param state32 начальное состояние (big-endian); массив не сохраняется.
   */
  EllipticRandom(byte[] state32) {
    state = toState(new BigInteger(1, state32));
  }

  private static BigInteger toState(BigInteger value) {
    return value.mod(Q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
  }

  @Override
  void engineNextBytes(byte[] bytes) {
    byte[] block = new byte[32];
    for (int off = 0; off < bytes.length; off += 32) {
      ByteOrder.BigEndian.bigIntegerToBytes(OUTPUT_POINT.multiply(state).getX(), block, 0, 32);
      state = toState(STATE_POINT.multiply(state).getX());
      System.arraycopy(block, 0, bytes, off, Math.min(32, bytes.length - off));
    }
  }

  /**
   * Проверяет генератор на известном ответе, затем выход этого генератора.
   */
  @Override
  void initialize() {
    byte[] seed = new byte[32];
    Arrays.fill(seed, (byte) 5);
    byte[] out = new byte[32];
    new EllipticRandom(seed).engineNextBytes(out);
    if (!Arrays.equals(out, KNOWN_OUTPUT)) {
      throw new IllegalStateException("random generator self-test failed");
    }
    super.initialize();
  }
}
