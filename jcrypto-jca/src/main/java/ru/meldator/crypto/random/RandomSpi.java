package ru.meldator.crypto.random;

import java.util.Arrays;

/**
 * Базовый класс генераторов, из которых собран {@link ViPNetRandom}. Генераторы работают на примитивах и не обращаются к
 * {@link ViPNetRandom#getViPNetRandom()}.
 */
abstract class RandomSpi {
  /**
   * Заполняет массив очередными байтами последовательности.
   */
  abstract void engineNextBytes(byte[] bytes);

  /**
   * Самоконтроль: два следующих друг за другом блока выхода должны различаться.
   *
   * @throws IllegalStateException если контроль не пройден.
   */
  void initialize() {
    byte[] first = new byte[8];
    byte[] second = new byte[8];
    engineNextBytes(first);
    engineNextBytes(second);
    if (Arrays.equals(first, second)) {
      throw new IllegalStateException("random generator self-test failed");
    }
  }
}
