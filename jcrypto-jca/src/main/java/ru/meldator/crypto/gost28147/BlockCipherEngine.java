/*
 * Declares what cipher modes and padding wrappers share: output sizing, streaming encryption and
 * decryption into a caller's buffer at an offset, and final calls. Wiping comes from Disposable.
 */
package ru.meldator.crypto.gost28147;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import ru.meldator.common.util.Disposable;

/**
 * Общий интерфейс режимов шифрования и обертки с дополнением.
 */
public interface BlockCipherEngine extends Disposable {

    int getOutputSize(int inputLen);

    int encrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException;

    int decrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException;

    /**
     * Only the final calls declare block-size and padding failures, so streaming calls can fail
     * only on a short output buffer.
     */
    int encryptFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
            throws IllegalBlockSizeException, BadPaddingException, ShortBufferException;

    int decryptFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
            throws IllegalBlockSizeException, BadPaddingException, ShortBufferException;
}
