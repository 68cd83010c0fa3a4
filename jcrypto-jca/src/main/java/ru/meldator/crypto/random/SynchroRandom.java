package ru.meldator.crypto.random;

import java.util.Arrays;

import ru.meldator.common.util.ByteOrder;

/**
 * Генератор синхропосылок и затирающих данных: гамма ГОСТ 28147-89 на 32-байтном ключе. Ключ копируется.
 */
final class SynchroRandom extends SessionRandom {
  SynchroRandom(byte[] key32, byte[] iv8) {
    super(null, Arrays.copyOf(ByteOrder.LittleEndian.bytesToInts(key32), 16), iv8);
  }
}
