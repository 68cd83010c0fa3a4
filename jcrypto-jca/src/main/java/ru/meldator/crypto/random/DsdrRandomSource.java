package ru.meldator.crypto.random;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Внешний источник начального состояния датчика.
 */
@ExcludeObfuscation
public interface DsdrRandomSource {
  /**
   * Заполняет массив (32 байта) случайными данными.
   */
  void fillEntropy(byte[] entropy);
}
