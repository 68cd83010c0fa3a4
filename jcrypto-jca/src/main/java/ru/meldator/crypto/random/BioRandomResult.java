package ru.meldator.crypto.random;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Результат сбора случайных данных (32 байта) для начального состояния датчика.
 */
@ExcludeObfuscation
public final class BioRandomResult {
  private final byte[] value;

  /**
   * @param value 32 байта; массив не копируется.
   * @throws IllegalArgumentException если длина не 32.
   */
  public BioRandomResult(byte[] value) {
    if (value.length != 32) {
      throw new IllegalArgumentException("{value} length is not 32");
    }
    this.value = value;
  }

  /**
   * Возвращает сам массив значения (не копию): {@link ViPNetRandom} перезаписывает его после использования.
   */
  public byte[] getValue() {
    return value;
  }
}
