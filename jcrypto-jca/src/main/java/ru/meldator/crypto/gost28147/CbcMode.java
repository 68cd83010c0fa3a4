/*
 * Chains 8-byte blocks: each plaintext block is XORed with the previous ciphertext (the IV at
 * first) before encryption, and the base class passes only whole blocks.
 */
package ru.meldator.crypto.gost28147;

/**
 * Режим сцепления блоков (CBC)
 */
final class CbcMode extends BufferedBlockMode {

    @Override
    protected final String getName() {
        return "CBC";
    }

    @Override
    protected final boolean isIVRequired(int opmode) {
        return true;
    }

    @Override
    protected final boolean isWrappingSupported() {
        return false;
    }


    @Override
    protected final void encryptBlock(int[] data) {
        // After this, iv holds this block's ciphertext, which is the chaining value for the next
        // block.
        iv[0] ^= data[0];
        iv[1] ^= data[1];
        key.encrypt(paramSet, iv);
        data[0] = iv[0];
        data[1] = iv[1];
    }

    @Override
    protected final void decryptBlock(int[] data) {

        // The ciphertext is saved before decryption overwrites data, because it becomes the next
        // chaining value.
        int N1 = data[0];
        int N2 = data[1];

        key.decrypt(paramSet, data);

        data[0] ^= iv[0];
        data[1] ^= iv[1];
        iv[0] = N1;
        iv[1] = N2;
    }
}
