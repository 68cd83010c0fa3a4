package ru.meldator.crypto.gost3411;

import java.security.MessageDigestSpi;
import java.util.Arrays;

import ru.meldator.crypto.inspector.Inspectable;

/**
 * Базовый класс хэш-функций ГОСТ Р 34.11: собирает данные в блоки и передает их
 * функции сжатия. Методы engine* открыты для HMAC, ВКО и проверки целостности модулей.
 */
public abstract class GostR3411Digest extends MessageDigestSpi implements Cloneable, Inspectable {
 /** Длина хэша в байтах. */
 private final int digestLength;
 /** Блок, заполняемый данными. */
 private byte[] buffer;
 /** Число байт в блоке. */
 private int count;

 GostR3411Digest(int digestLength, int blockLength) {
  this.digestLength = digestLength;
  this.buffer = new byte[blockLength];
 }

 /** Сжимает полный блок {@code block[offset..offset + blockLength)}. */
 abstract void processBlock(byte[] block, int offset);

 /**
  * Завершает вычисление и пишет хэш в {@code out}.
  *
  * @param block последний блок, дополненный нулями.
  * @param length число байт сообщения в нем (меньше длины блока).
  */
 abstract void finish(byte[] block, int length, byte[] out);

 /** Возвращает состояние к начальному. */
 abstract void resetState();

 /** {@inheritDoc} */
 @Override
 public final int engineGetDigestLength() {
  return digestLength;
 }

 /** {@inheritDoc} */
 @Override
 public final void engineUpdate(byte input) {
  buffer[count++] = input;
  if (count == buffer.length) {
   processBlock(buffer, 0);
   count = 0;
  }
 }

 /** {@inheritDoc} */
 @Override
 public final void engineUpdate(byte[] input, int offset, int len) {
  while (len > 0) {
   if (count == 0 && len >= buffer.length) {
    processBlock(input, offset);
    offset += buffer.length;
    len -= buffer.length;
   } else {
    int n = Math.min(len, buffer.length - count);
    System.arraycopy(input, offset, buffer, count, n);
    count += n;
    offset += n;
    len -= n;
    if (count == buffer.length) {
     processBlock(buffer, 0);
     count = 0;
    }
   }
  }
 }

 /** {@inheritDoc} */
 @Override
 public final byte[] engineDigest() {
  try {
   engineClearBuffer();
   byte[] out = new byte[digestLength];
   finish(buffer, count, out);
   return out;
  } finally {
   engineReset();
  }
 }

 /** {@inheritDoc} */
 @Override
 public final void engineReset() {
  Arrays.fill(buffer, (byte) 0);
  count = 0;
  resetState();
 }

 /**
  * Затирает уже обработанные данные в буфере; ожидающие байты и состояние хэша сохраняются.
  */
 public final void engineClearBuffer() {
  Arrays.fill(buffer, count, buffer.length, (byte) 0);
 }

 /** Копия с собственным буфером; наследники копируют свое состояние. */
 @Override
 public GostR3411Digest clone() throws CloneNotSupportedException {
  GostR3411Digest copy = (GostR3411Digest) super.clone();
  copy.buffer = buffer.clone();
  return copy;
 }

 /**
  * Хелпер функция для самотестирования: хэширует {@code msg} испытуемым экземпляром.
  *
  * @return {@code true}, если хэш равен {@code expected}.
  */
 protected final boolean doSelfTest(GostR3411Digest impl, byte[] msg, byte[] expected) throws Exception {
  impl.engineUpdate(msg, 0, msg.length);
  return Arrays.equals(impl.engineDigest(), expected);
 }
}
