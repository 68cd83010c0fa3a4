package ru.meldator.crypto.gost3411;

import javax.crypto.SecretKey;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;

/**
 * Мастер-ключ HMAC (48 байт). Хранится маскированным: слово ключа плюс слово маски (mod 2^32).
 */
@ExcludeObfuscation
public final class GostMasterSecretKey extends ViPNetKey implements SecretKey {

 private static final long serialVersionUID = -1L;

 /** Words 0..11: masked key words; words 12..23: mask words. */
 private int[] maskedKey = new int[24];

 /**
  * @param key значение ключа (48 байт), копируется.
  */
 public GostMasterSecretKey(byte[] key) {
  super("GOST3411-MasterSecret", GOSTObjectIdentifiers.id_HMACGostR3411_94, false);
  if (key == null || key.length != 48) throw new IllegalArgumentException("{key} is null or its length is not 48");
  byte[] mask = new byte[48];
  ViPNetRandom.getViPNetRandom().nextMaskBytes(mask);
  for (int i = 0; i < 12; i++) {
   maskedKey[i + 12] = ByteOrder.LittleEndian.bytesToInt(mask, i << 2);
   maskedKey[i] = maskedKey[i + 12] + ByteOrder.LittleEndian.bytesToInt(key, i << 2);
  }
  ViPNetRandom.getViPNetRandom().nextSynchroBytes(mask);
 }

 /**
  * Сбрасывает {@code digest} и передает в него слова ключа, сложенные по XOR с {@code xorWord}
  * (little-endian), затем затирает буфер хэш-функции.
  */
 public final void hmac(GostR3411Digest digest, int xorWord) {
  checkDisposed();
  digest.engineReset();
  byte[] word = new byte[4];
  for (int i = 0; i < 12; i++) {
   ByteOrder.LittleEndian.intToBytes(xorWord ^ (maskedKey[i] - maskedKey[i + 12]), word, 0);
   digest.engineUpdate(word, 0, 4);
  }
  ViPNetRandom.getViPNetRandom().nextSynchroBytes(word);
  digest.engineClearBuffer();
 }

 @Override
 protected final void disposeInternal() {
  if (maskedKey != null) {
   ViPNetRandom.getViPNetRandom().nextSynchroBytes(maskedKey);
   maskedKey = null;
  }
 }
}
