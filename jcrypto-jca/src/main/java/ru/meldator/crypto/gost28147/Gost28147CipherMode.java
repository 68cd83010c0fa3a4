/*
 * Holds the state and block loop shared by the GOST 28147 cipher modes. init stores the key, the
 * parameter set and an IV kept as two little-endian words. encryptBlocks and decryptBlocks turn
 * each 8-byte chunk into two ints, hand them to the subclass's encryptBlock or decryptBlock, and
 * write the result back. When the parameter set enables key meshing, the key is replaced after
 * every 1024 bytes, and the IV is also encrypted under the new key if ivMeshing says so. init must
 * run before any block call, and again after dispose.
 */
package ru.meldator.crypto.gost28147;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.ShortBufferException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
abstract class Gost28147CipherMode implements BlockCipherEngine {

    protected int opmode;
    /**
     * Meshing replaces this field during processing. The cipher SPI re-inits with the original key
     * after each final call.
     */
    protected Gost28147SecretKey key;
    protected int[] iv;
    protected Gost28147ParamSet paramSet;

    /**
     * Counts bytes since init or the last mesh. It grows in steps of 8, so it reaches 1024 exactly
     * after 128 blocks.
     */
    private int meshingCount;
    private boolean meshing;

    /**
     * Scratch buffer holding one block as two words, reused for every block.
     */
    protected int[] block;

    protected final Gost28147ParamSet getParamSet() {
        return this.paramSet;
    }

    protected final int[] getIV() {
        // Returns a copy, so callers cannot change the live IV that meshing updates.
        return iv.clone();
    }

    protected final Gost28147SecretKey diverseKey(byte[] ukm) {
        return key.diversKey(paramSet, ukm);
    }

    protected void init(int opmode, Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] iv) {
        this.opmode = opmode;
        this.key = key;
        // A null IV leaves both words zero; a non-null IV must hold at least 8 bytes.
        this.iv = new int[2];
        if (iv != null) {
            this.iv[0] = ByteOrder.LittleEndian.bytesToInt(iv, 0);
            this.iv[1] = ByteOrder.LittleEndian.bytesToInt(iv, 4);
        }
        this.paramSet = paramSet;
        this.meshing = paramSet.isCryptoProMeshing();
        block = new int[2];
        meshingCount = 0;
    }

    protected byte[] wrap(final Key keyToWrap) {
        throw new UnsupportedOperationException();
    }

    protected Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
        throw new UnsupportedOperationException();
    }

    protected abstract void encryptBlock(int[] block);

    protected abstract void decryptBlock(int[] block);

    protected void encryptBlocks(byte[] input, int inOffset, byte[] output, int outOffset, int blocksCount) throws ShortBufferException {
        // Checked before anything is written. For example, 3 blocks at output offset 4 need a
        // buffer of at least 28 bytes.
        if (outOffset + (blocksCount << 3) > output.length) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }
        try {
            while (blocksCount > 0) {
                block[0] = ByteOrder.LittleEndian.bytesToInt(input, inOffset);
                block[1] = ByteOrder.LittleEndian.bytesToInt(input, inOffset + 4);
                inOffset += 8;
                encryptBlock(block);
                ByteOrder.LittleEndian.intToBytes(block[0], output, outOffset);
                ByteOrder.LittleEndian.intToBytes(block[1], output, outOffset + 4);
                outOffset += 8;
                blocksCount--;
                // meshingCount carries over between calls, so the key changes after every 128
                // blocks of total input, however the data is split across calls.
                if (meshing) {
                    meshingCount += 8;
                    if (meshingCount == 1024) {
                        key = key.mesh(paramSet);
                        if (ivMeshing()) {
                            key.encrypt(paramSet, iv);
                        }
                        meshingCount = 0;
                    }
                }
            }
        } finally {
            // The scratch block is refilled from the random source even when a block call throws.
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(block);
        }
    }

    protected void decryptBlocks(byte[] input, int inOffset, byte[] output, int outOffset, int blocksCount) throws ShortBufferException {
        if (outOffset + (blocksCount << 3) > output.length) {
            throw new ShortBufferException("output byte array is too short to store the result");
        }
        try {
            while (blocksCount > 0) {
                block[0] = ByteOrder.LittleEndian.bytesToInt(input, inOffset);
                block[1] = ByteOrder.LittleEndian.bytesToInt(input, inOffset + 4);
                inOffset += 8;
                decryptBlock(block);
                ByteOrder.LittleEndian.intToBytes(block[0], output, outOffset);
                ByteOrder.LittleEndian.intToBytes(block[1], output, outOffset + 4);
                outOffset += 8;
                blocksCount--;
                if (meshing) {
                    meshingCount += 8;
                    if (meshingCount == 1024) {
                        // Decryption meshes on the same 1024-byte schedule as encryption, so both
                        // sides switch keys at the same points.
                        key = key.mesh(paramSet);
                        if (ivMeshing()) {
                            key.encrypt(paramSet, iv);
                        }
                        meshingCount = 0;
                    }
                }
            }
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(block);
        }
    }

    protected abstract int getBlockSize();

    protected abstract String getName();

    protected abstract boolean isIVRequired(int opmode);

    protected abstract boolean isWrappingSupported();

    protected abstract boolean ivMeshing();


    @Override
    public void dispose() {
        // Clears the IV and scratch block before dropping them. Afterwards block and iv are null,
        // so init must run before the object is used again.
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(iv);
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(block);

        this.iv = null;
        this.key = null;
        this.block = null;
    }
}
