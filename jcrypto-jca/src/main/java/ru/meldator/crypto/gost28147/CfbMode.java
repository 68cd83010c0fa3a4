/*
 * Encrypts the register to get gamma, XORs the gamma into the data, and feeds the resulting
 * ciphertext back into the register.
 */
package ru.meldator.crypto.gost28147;

/**
 * Режим гаммирования с обратной связью (CFB)
 */
final class CfbMode extends Gost28147BufferedMode {

    @Override
    protected final String getName() {
        return "CFB";
    }

    @Override
    protected final void encryptBlock(int[] data) {
        key.encrypt(paramSet, iv);
        data[0] ^= iv[0];
        data[1] ^= iv[1];
        iv[0] = data[0];
        iv[1] = data[1];
    }

    @Override
    protected final void decryptBlock(int[] data) {
        // Decryption also encrypts the register. The incoming ciphertext is saved as the next
        // register value before the XOR replaces it.
        int N1 = data[0];
        int N2 = data[1];

        key.encrypt(paramSet, iv);
        data[0] ^= iv[0];
        data[1] ^= iv[1];
        iv[0] = N1;
        iv[1] = N2;
    }
}
