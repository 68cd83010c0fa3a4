/*
 * Wraps a block cipher engine with a padding object that follows the plaintext of one message
 * across calls. On encryption the padding sees each input before the engine does, and the final
 * call appends the padding value to the last input and encrypts the combined array. On decryption
 * the padding sees the engine's output, and the final call returns only the unpadded length. The
 * padding is reset after each final call, so one instance can serve successive messages.
 */
package ru.meldator.crypto.gost28147;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public final class PaddedCipher
        implements BlockCipherEngine {
    private BlockCipherEngine cipher;
    private Padding padding;
    
    public PaddedCipher(BlockCipherEngine cipher, Padding padding) {
        this.cipher = cipher;
        this.padding = padding;
    }

    @Override
    public final int getOutputSize(int inLen) {
        // On decrypt the mode may hold back up to 15 bytes that padding has not seen; the mode's
        // own size counts them.
        return Math.max(padding.getPaddedInputLen(inLen), cipher.getOutputSize(inLen));
    }

    @Override
    public final int encrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        // The padding must see the plaintext, which on encryption is the input, so it is updated
        // before the engine runs.
        padding.update(input, inOffset, inLen);
        return cipher.encrypt(input, inOffset, inLen, output, outOffset);
    }

    @Override
    public final int decrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        int decryptedLen = cipher.decrypt(input, inOffset, inLen, output, outOffset);
        // Only the bytes the engine reports as written are passed to the padding; on decryption
        // those are the recovered plaintext.
        padding.update(output, outOffset, decryptedLen);
        return decryptedLen;
    }

    @Override
    public final int encryptFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
        padding.update(input, inOffset, inLen);
        byte[] paddingValue = padding.getValue();
        // The value has already been copied out, so resetting here prepares the padding for the
        // next message without affecting this block.
        padding.reset();
        // For example, 5 remaining input bytes and a 3-byte padding value give an 8-byte array:
        // the input at 0..4 and the padding at 5..7.
        byte[] block = new byte[inLen + paddingValue.length];
        System.arraycopy(input, inOffset, block, 0, inLen);
        System.arraycopy(paddingValue, 0, block, block.length - paddingValue.length, paddingValue.length);
        return cipher.encryptFinal(block, 0, block.length, output, outOffset);
    }

    @Override
    public final int decryptFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
        int decryptedLen = cipher.decryptFinal(input, inOffset, inLen, output, outOffset);
        padding.update(output, outOffset, decryptedLen);
        // The padding has now seen every decrypted byte of the message and decides how many of
        // them are data; that count, not decryptedLen, is returned.
        int result = padding.getUnpaddedOutputLen(decryptedLen);
        padding.reset();
        return result;
    }

    @Override
    public final void dispose() {
        cipher.dispose();
        padding = null;
    }
}
