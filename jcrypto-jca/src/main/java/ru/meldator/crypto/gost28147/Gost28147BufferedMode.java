package ru.meldator.crypto.gost28147;

import javax.crypto.ShortBufferException;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * <p>Базовый класс буферизующих режимов работы шифра ГОСТ28147-89.</p>
 */
abstract class Gost28147BufferedMode
        extends Gost28147CipherMode {
    /**
     * buffer holds the bytes of the current incomplete 8-byte block, and bufferLength counts how
     * many are filled. Between calls bufferLength stays within 0..7, because it is set back to 0
     * as soon as it reaches 8.
     */
    private byte[] buffer;
    private int bufferLength;
    /**
     * Scratch space for one cipher output block. Only the bytes from startPos onward are copied
     * out of it.
     */
    private byte[] outputBlock = new byte[8];

    @Override
    protected void init(int opmode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] iv) {
        super.init(opmode, paramSet, key, iv);
        // On re-init the old buffers are overwritten with random bytes before they are replaced,
        // so earlier data does not linger. On the first init, and after dispose, buffer is null and
        // this step is skipped.
        if (buffer != null) {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(buffer);
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(outputBlock);
        }
        buffer = new byte[8];
        outputBlock = new byte[8];
        bufferLength = 0;
    }

    @Override
    protected final int getBlockSize() {
        // Returns 0 because input of any length is accepted. A trailing partial block is buffered
        // instead of being rejected.
        return 0;
    }

    @Override
    protected final boolean isIVRequired(int opmode) {
        return true;
    }

    @Override
    public final int getOutputSize(int inputLen) {
        // Each input byte yields exactly one output byte at once, with no padding, so the output
        // size equals the input size.
        return inputLen;
    }

    @Override
    protected final boolean isWrappingSupported() {
        return false;
    }

    @Override
    protected final boolean ivMeshing() {
        return true;
    }

    @Override
    public final int encrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        // Captured before the steps below consume inLen.
        final int result = inLen;
        // Step 1 completes a pending partial block. Example: bufferLength 3 and inLen 10 give tail
        // = min(10, 5) = 5. The block fills, 5 bytes are output, and the remaining 5 bytes are
        // buffered in step 3.
        if (bufferLength > 0) {
            int tail = Math.min(inLen, buffer.length - bufferLength);
            System.arraycopy(input, inOffset, buffer, bufferLength, tail);
            int bufferOffset = bufferLength;
            bufferLength += tail;
            inOffset += tail;
            inLen -= tail;
            // The whole buffer is passed together with the offset of the new bytes. The block is
            // processed in full, but only the newly added bytes are emitted, because earlier calls
            // already output the ones before them.
            encryptPartial(buffer, bufferOffset, tail, output, outOffset);
            outOffset += tail;
            // The block is complete, so the next partial input starts a fresh block at offset 0.
            if (bufferLength == buffer.length) {
                bufferLength = 0;
            }
        }
        int n;
        // Whole blocks go straight from input to output without touching the buffer. n << 3 is n *
        // 8 bytes.
        if ((n = inLen / 8) > 0) {
            encryptBlocks(input, inOffset, output, outOffset, n);
            int shift = n << 3;
            inOffset += shift;
            inLen -= shift;
            outOffset += shift;
        }
        // Whenever inLen > 0 here, bufferLength is 0: either step 1 did not run, or it filled the
        // block. The remainder is fewer than 8 bytes.
        if (inLen > 0) {
            System.arraycopy(input, inOffset, buffer, bufferLength, inLen);
            // Output for these bytes is produced now, not deferred until the block fills.
            encryptPartial(buffer, bufferLength, inLen, output, outOffset);
            bufferLength += inLen;
        }
        return result;
    }

    @Override
    public final int decrypt(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        final int result = inLen;
        // Same three steps as encrypt: finish the pending block, then whole blocks, then buffer
        // the remainder.
        if (bufferLength > 0) {
            int tail = Math.min(inLen, buffer.length - bufferLength);
            System.arraycopy(input, inOffset, buffer, bufferLength, tail);
            int bufferOffset = bufferLength;
            bufferLength += tail;
            inOffset += tail;
            inLen -= tail;
            decryptPartial(buffer, bufferOffset, tail, output, outOffset);
            outOffset += tail;
            if (bufferLength == buffer.length) {
                bufferLength = 0;
            }
        }
        int n;
        if ((n = inLen / 8) > 0) {
            decryptBlocks(input, inOffset, output, outOffset, n);
            int shift = n << 3;
            inOffset += shift;
            inLen -= shift;
            outOffset += shift;
        }
        if (inLen > 0) {
            System.arraycopy(input, inOffset, buffer, bufferLength, inLen);
            decryptPartial(buffer, bufferLength, inLen, output, outOffset);
            bufferLength += inLen;
        }
        return result;
    }

    @Override
    public final int encryptFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        // Final does nothing beyond encrypt: it adds no padding and does not require the total
        // length to be a multiple of 8.
        return this.encrypt(input, inOffset, inLen, output, outOffset);
    }

    @Override
    public final int decryptFinal(byte[] input, int inOffset, int inLen, byte[] output, int outOffset) throws ShortBufferException {
        return this.decrypt(input, inOffset, inLen, output, outOffset);
    }

    /**
     * <p>Зашифровывает неполный блок данных из буфера.</p>
     * <p>Зашифрованный блок данных помещается в буфер <code>output</code>, начиная с позиции <code>outOffset</code>.</p>
     *
     * @param data       массив байт данных для зашифрования
     * @param startPos   смещение до начала неполного блока данных в массиве <code>data</code>
     * @param len        размер неполного блока данных для зашифрования
     * @param output     буфер для помещения результирующего блока данных
     * @param outOffset  смещение до начала блока данных в массиве <code>output</code>
     * @throws ShortBufferException если буфер <code>output</code> недостаточного размера
     */
    protected void encryptPartial(byte[] data, int startPos, int len, byte[] output, int outOffset) throws ShortBufferException {
        // The block is now complete, so it goes through encryptBlocks, which advances the chaining
        // state. Only bytes from startPos are copied, because the earlier ones were emitted by
        // previous calls.
        if (startPos + len == 8) {
            // блок заполнен целиком
            encryptBlocks(data, 0, outputBlock, 0, 1);
            System.arraycopy(outputBlock, startPos, output, outOffset, len);
            return;
        }
        // For an incomplete block the IV is copied before encryptBlock and restored after it. When
        // the block later completes it is processed again from the same IV, and only bytes
        // 0..startPos+len-1 of this output are meaningful.
        try {
            // блок не заполнен: синхропосылка сохраняется для последующего дополнения блока
            block[0] = ByteOrder.LittleEndian.bytesToInt(data, 0);
            block[1] = ByteOrder.LittleEndian.bytesToInt(data, 4);
            int[] iv = this.iv.clone();
            encryptBlock(block);
            this.iv = iv;
            ByteOrder.LittleEndian.intToBytes(block[0], outputBlock, 0);
            ByteOrder.LittleEndian.intToBytes(block[1], outputBlock, 4);
            System.arraycopy(outputBlock, startPos, output, outOffset, len);
        } finally {
            // Runs even on an exception, so intermediate cipher words never stay in block.
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(block);
        }
    }

    /**
     * <p>Расшифровывает неполный блок данных из буфера.</p>
     * <p>Расшифрованный блок данных помещается в буфер <code>output</code>, начиная с позиции <code>outOffset</code>.</p>
     *
     * @param data       массив байт данных для расшифрования
     * @param startPos   смещение до начала неполного блока данных в массиве <code>data</code>
     * @param len        размер неполного блока данных для расшифрования
     * @param output     буфер для помещения результирующего блока данных
     * @param outOffset  смещение до начала блока данных в массиве <code>output</code>
     * @throws ShortBufferException если буфер <code>output</code> недостаточного размера
     */
    protected void decryptPartial(byte[] data, int startPos, int len, byte[] output, int outOffset) throws ShortBufferException {
        if (startPos + len == 8) {
            // блок заполнен целиком
            decryptBlocks(data, 0, outputBlock, 0, 1);
            System.arraycopy(outputBlock, startPos, output, outOffset, len);
            return;
        }
        try {
            // блок не заполнен: синхропосылка сохраняется для последующего дополнения блока
            block[0] = ByteOrder.LittleEndian.bytesToInt(data, 0);
            block[1] = ByteOrder.LittleEndian.bytesToInt(data, 4);
            int[] iv = this.iv.clone();
            decryptBlock(block);
            this.iv = iv;
            ByteOrder.LittleEndian.intToBytes(block[0], outputBlock, 0);
            ByteOrder.LittleEndian.intToBytes(block[1], outputBlock, 4);
            System.arraycopy(outputBlock, startPos, output, outOffset, len);
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(block);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Both arrays are overwritten with random bytes before the references are dropped. Setting
        // buffer to null also makes a later init skip its wipe step.
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(buffer);
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(outputBlock);
        buffer = null;
        outputBlock = null;
    }
}
