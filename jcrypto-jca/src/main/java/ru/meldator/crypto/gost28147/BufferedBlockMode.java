/*
 * Runs an 8-byte block mode over input that arrives in arbitrary pieces, carrying leftover bytes
 * between calls in a 16-byte buffer. Encryption outputs every complete block at once and keeps
 * only a partial tail. Decryption always holds back the last complete block for decryptFinal.
 * Subclasses supply the block transform, and the final calls add no padding.
 */
package ru.meldator.crypto.gost28147;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Предоставляет базовый класс для блочных режимов, выполняющих шифрование-дешифрование в буфере
 *
 */
abstract class BufferedBlockMode extends Gost28147CipherMode {

    /**
     * Decryption can keep one held-back block plus up to 7 more bytes; encryption uses at most the
     * first 8.
     */
    protected byte[] buffer = new byte[16];
    protected int bufferPos;

    /**
     * Инициализирует режим и заполняет внутренний буфер случайными данными.
     *
     * @param opmode    Одна из ENCRYPT или DECRYPT констант класса Gost28147CipherMode
     * @param paramSet  Набор параметров алгоритма
     * @param key       Секретный ключ
     * @param ivBytes    Вектор инициализации
     */
    @Override
    protected void init(int opmode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] ivBytes) {

        super.init(opmode, paramSet, key, ivBytes);

        // Random bytes replace whatever a previous use left in the buffer before bufferPos marks
        // it empty.
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(buffer);
        bufferPos = 0;
    }

    @Override
    protected final int getBlockSize() {

        return 8;
    }

    @Override
    public final int getOutputSize(int inputLength) {

        // With 2 bytes buffered and 13 new, this gives (15 + 7) & ~7 = 16.
        int blockMask = 7;

        return (inputLength + bufferPos + blockMask) & ~blockMask;
    }

    @Override
    protected final boolean ivMeshing() {

        return false;
    }

    @Override
    public final int encrypt(byte[] input, int start, int length, byte[] output, int position) throws ShortBufferException {

        if (length == 0) {
            return 0;
        }

        // With bufferPos 5 and length 20 the result is 24: 3 bytes complete the buffered block,
        // two blocks go straight from input, and 1 byte is buffered.
        int outputLength = (length + bufferPos) / 8 * 8;
        int bytesToCopy = Math.min(8 - bufferPos, length);

        System.arraycopy(input, start, buffer, bufferPos, bytesToCopy);
        bufferPos += bytesToCopy;

        start += bytesToCopy;
        length -= bytesToCopy;

        if (bufferPos == 8) {
            encryptBlocks(buffer, 0, output, position, 1);

            position += 8;
            bufferPos = 0;
        }

        // If the first copy did not fill the buffer, length is already 0 here, so no blocks are
        // counted.
        int blocksCount = length / 8;

        encryptBlocks(input, start, output, position, blocksCount);

        int encryptedCount = blocksCount * 8;
        start += encryptedCount;
        length -= encryptedCount;

        if (length > 0) {
            System.arraycopy(input, start, buffer, bufferPos, length);
            bufferPos += length;
        }

        return outputLength;
    }

    @Override
    public final int decrypt(byte[] input, int start, int length, byte[] output, int position) throws ShortBufferException {

        int writtenBytes = 0;
        int blocksCount;

        // последний полный блок всегда остаётся в буфере до вызова decryptFinal
        if ((blocksCount = (length + bufferPos) / 8 - 1) <= 0) {
            // Fewer than 16 bytes in total fit in the buffer, and nothing is output.
            System.arraycopy(input, start, buffer, bufferPos, length);
            bufferPos += length;
            return 0;
        }

        // With 16 to 23 bytes available, one buffered block is decrypted and the rest is shifted
        // down by 8. Example: bufferPos 8 and length 10 output 8 bytes and leave bufferPos 10.
        if (blocksCount == 1) {
            int bytesToCopy = Math.min(buffer.length - bufferPos, length);

            System.arraycopy(input, start, buffer, bufferPos, bytesToCopy);
            decryptBlocks(buffer, 0, output, position, 1);

            blocksCount--;
            writtenBytes += 8;
            length -= bytesToCopy;
            start += bytesToCopy;
            bufferPos += bytesToCopy;

            System.arraycopy(buffer, 8, buffer, 0, bufferPos - 8);
            bufferPos -= 8;
        } else {
            // With 24 or more bytes available, both buffered blocks are decrypted first, then the
            // input directly. Example: bufferPos 8 and length 24 give blocksCount 3 and output 24
            // bytes, leaving 8 bytes buffered.
            int bytesToCopy = buffer.length - bufferPos;

            System.arraycopy(input, start, buffer, bufferPos, bytesToCopy);
            decryptBlocks(buffer, 0, output, position, 2);

            blocksCount -= 2;
            writtenBytes += 8 * 2;
            length -= bytesToCopy;
            start += bytesToCopy;
            bufferPos = 0;
        }

        position += writtenBytes;

        if (blocksCount > 0) {
            decryptBlocks(input, start, output, position, blocksCount);

            int decryptedCount = blocksCount * 8;

            start += decryptedCount;
            length -= decryptedCount;
        }

        // At this point blocksCount counts only the blocks taken directly from input.
        int totalWrittenBytes = writtenBytes + blocksCount * 8;

        // The held-back block plus the tail come to 8 to 15 bytes, so they fit in the buffer.
        if (length > 0) {
            System.arraycopy(input, start, buffer, bufferPos, length);
            bufferPos += length;
        }

        return totalWrittenBytes;
    }

    @Override
    public final int encryptFinal(byte[] input, int start, int length, byte[] output, int position) throws IllegalBlockSizeException, ShortBufferException {

        int bytesWritten = encrypt(input, start, length, output, position);

        position += bytesWritten;

        // Encrypt leaves fewer than 8 bytes buffered, so this check passes only when the whole
        // input was a multiple of 8.
        if (bufferPos % 8 != 0) {
            throw new IllegalBlockSizeException("The total length of the input data is not divisible by 8");
        }

        encryptBlocks(buffer, 0, output, position, bufferPos / 8);

        return bytesWritten + bufferPos;
    }

    @Override
    public int decryptFinal(byte[] input, int start, int length, byte[] output, int position) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {

        int bytesWritten = decrypt(input, start, length, output, position);

        position += bytesWritten;

        if (bufferPos % 8 != 0) {
            throw new IllegalBlockSizeException("The total length of the input data is not divisible by 8");
        }

        // For valid input the held-back block is still here. For 16 bytes in one call, decrypt
        // outputs 8 and this step outputs the other 8.
        decryptBlocks(buffer, 0, output, position, bufferPos / 8);

        return bytesWritten + bufferPos;
    }

    @Override
    public final void dispose() {

        super.dispose();

        // The buffer is overwritten with random bytes before its reference is dropped; the
        // instance cannot be used afterwards.
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(buffer);
        buffer = null;
    }
}
