package ru.meldator.crypto.random;

import java.util.Arrays;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost28147.Gost28147Engine;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/**
 * Гамма ГОСТ 28147-89 (режим гаммирования, узел замены param-Z) на сессионном ключе и синхропосылке.
 */
class SessionRandom extends RandomSpi {
  private static final Gost28147ParamSet PARAM_SET = Gost28147ParamSet.TC26_Z;
  private static final int[] TABLES = PARAM_SET.getExpandedSBox();
  /** First gamma block for the key 32 x 05 and a zero IV (the OFB answer of Gost28147CipherSpi). */
  private static final byte[] KNOWN_GAMMA = Hex.decode("098ef5dc888e92ea");

  private final Gost28147SecretKey key;
  /** Key words 0..7 and zero mask words 8..15, used when key is null. */
  private final int[] keyWords;
  private final int[] counter;
  private final int[] gamma = new int[2];
  private int used = 8;

  SessionRandom(Gost28147SecretKey key, byte[] iv8) {
    this(key, null, iv8);
  }

  SessionRandom(Gost28147SecretKey key, int[] keyWords, byte[] iv8) {
    this.key = key;
    this.keyWords = keyWords;
    counter = ByteOrder.LittleEndian.bytesToInts(iv8);
    encrypt(counter);
  }

  private void encrypt(int[] block) {
    if (key != null) {
      key.encrypt(PARAM_SET, block);
    } else {
      Gost28147Engine.encryptKeyed(block, TABLES, keyWords);
    }
  }

  @Override
  final void engineNextBytes(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      if (used == 8) {
        counter[0] += 0x01010101;
        // сложение по модулю 2^32 - 1
        long n2 = (counter[1] & 0xFFFFFFFFL) + 0x01010104;
        counter[1] = (int) (n2 + (n2 >>> 32));
        gamma[0] = counter[0];
        gamma[1] = counter[1];
        encrypt(gamma);
        used = 0;
      }
      bytes[i] = (byte) (gamma[used >> 2] >>> ((used & 3) << 3));
      used++;
    }
  }

  /**
   * Проверяет гамму на известном ответе, затем выход этого генератора.
   */
  @Override
  final void initialize() {
    int[] words = new int[16];
    Arrays.fill(words, 0, 8, 0x05050505);
    byte[] out = new byte[8];
    new SessionRandom(null, words, new byte[8]).engineNextBytes(out);
    if (!Arrays.equals(out, KNOWN_GAMMA)) {
      throw new IllegalStateException("random generator self-test failed");
    }
    super.initialize();
  }
}
