/*
 * Generates gamma from a counter. init encrypts the IV once to seed the counter. Each block adds
 * fixed constants to both counter halves, encrypts a copy of the counter into keystream, and XORs
 * that copy into the data. Because keystream holds gamma between steps, every block-processing
 * entry point wipes it with random data in a finally block, so it is cleared even when processing
 * throws.
 */
package ru.meldator.crypto.gost28147;

import javax.crypto.ShortBufferException;

import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Режим гаммирования (OFB). После каждой операции буфер гаммы затирается случайными данными.
 */
final class OfbMode extends Gost28147BufferedMode {

    /**
     * Scratch copy of the counter that is encrypted into gamma, so iv itself keeps the unencrypted
     * counter.
     */
    private int[] keystream = new int[2];

    @Override
    protected final String getName() {
        return "OFB";
    }

    @Override
    protected final void init(int opmode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] ivBytes) {

        super.init(opmode, paramSet, key, ivBytes);
        // Seeds the counter with the encrypted IV before any block is processed.
        key.encrypt(paramSet, iv);
    }

    @Override
    protected final void encryptBlocks(byte[] input, int start, byte[] output, int position, int blocksCount) throws ShortBufferException {

        try {
            super.encryptBlocks(input, start, output, position, blocksCount);
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keystream);
        }
    }

    @Override
    protected final void decryptBlocks(byte[] input, int start, byte[] output, int position, int blocksCount) throws ShortBufferException {

        try {
            super.decryptBlocks(input, start, output, position, blocksCount);
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keystream);
        }
    }

    @Override
    protected final void encryptPartial(byte[] input, int start, int length, byte[] output, int position) throws ShortBufferException {

        try {
            super.encryptPartial(input, start, length, output, position);
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keystream);
        }
    }

    @Override
    protected final void decryptPartial(byte[] input, int start, int length, byte[] output, int position) throws ShortBufferException {

        try {
            super.decryptPartial(input, start, length, output, position);
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keystream);
        }
    }

    @Override
    protected final void encryptBlock(int[] data) {

        // The low half wraps modulo 2^32 through plain int overflow.
        iv[0] += 0x01010101;
        // сложение по модулю 2^32 - 1
        long n2ul = (iv[1] & 0xffffffffL) + 0x01010104;

        // Example: iv[1] = 0xFFFFFFFF gives 0x101010103. The carry adds 1 to make 0x101010104, and
        // the cast keeps 0x01010104.
        if (n2ul >> 32 != 0) {
            n2ul++;
        }

        iv[1] = (int)n2ul;

        keystream[1] = iv[1];
        keystream[0] = iv[0];

        key.encrypt(paramSet, keystream);

        data[0] ^= keystream[0];
        data[1] ^= keystream[1];
    }

    @Override
    protected final void decryptBlock(int[] data) {

        encryptBlock(data); // при гаммировании расшифрование совпадает с зашифрованием
    }

    /**
     * Затирает буфер гаммы случайными данными и освобождает его.
     * Нельзя использовать данный экземпляр после вызова.
     */
    @Override
    public final void dispose() {

        super.dispose();

        ViPNetRandom.getViPNetRandom().nextSynchroBytes(keystream);
        keystream = null;
    }
}
