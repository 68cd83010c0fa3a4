package ru.meldator.crypto.random;

import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/**
 * Генератор масок ключей: гамма ГОСТ 28147-89 на своём ключе.
 */
final class MaskRandom extends SessionRandom {
  MaskRandom(Gost28147SecretKey key, byte[] iv8) {
    super(key, iv8);
  }
}
