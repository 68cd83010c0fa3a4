/*
 * Implements the 32-round block cipher on two 32-bit halves, reading round keys either from a
 * direct ByteBuffer or from an int array. Each round adds a round key to one half, maps the sum
 * through four 256-entry tables from buildTables, and XORs the result into the other half. The
 * tables combine substitution with an 11-bit left rotation. An instance only manages keys held in
 * direct buffers: setKey stores them, getKey reads them back, and randomizeKeys overwrites and
 * releases them.
 */
package ru.meldator.crypto.gost28147;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 *         Реализует базовые циклы шифра ГОСТ 28147-89 и хранит ключи в прямых буферах.
 */
public class Gost28147Engine
{
    /**
     * One direct buffer per key slot, holding the key's ints in the buffer's default byte order; a
     * slot stays null until setKey fills it.
     */
    private ByteBuffer[] buffers;
    /**
     * Int count of each slot's key, used wherever the buffer is read by absolute index.
     */
    private int[] lengths;

    /**
     * Runs three 8-round passes with subkeys in forward order, then one pass in reverse order, and
     * writes the halves back swapped.
     */
    public static void encryptBuffered(int[] sourceMsg, int[] keyTables, ByteBuffer keyBuffer)
    {
        forwardRounds(sourceMsg, keyTables, keyBuffer);
        forwardRounds(sourceMsg, keyTables, keyBuffer);
        forwardRounds(sourceMsg, keyTables, keyBuffer);
        backwardRounds(sourceMsg, keyTables, keyBuffer);

        int n1 = sourceMsg[0];
        int n2 = sourceMsg[1];
        sourceMsg[0] = n2;
        sourceMsg[1] = n1;
    }

    /**
     * Uses the same 32-round schedule as encryptBuffered, but takes round keys from an int array
     * through the unrolled passes.
     */
    public static void encryptKeyed(int[] sourceMsg, int[] keyTables, int[] key)
    {
        forwardRoundsKeyed(sourceMsg, keyTables, key);
        forwardRoundsKeyed(sourceMsg, keyTables, key);
        forwardRoundsKeyed(sourceMsg, keyTables, key);

        backwardRoundsKeyed(sourceMsg, keyTables, key);

        int n1 = sourceMsg[0];
        int n2 = sourceMsg[1];
        sourceMsg[0] = n2;
        sourceMsg[1] = n1;
    }

    /**
     * Reverses the encryption schedule with one forward pass and then three reverse passes, and
     * applies the same final swap.
     */
    public static void decryptBuffered(int[] sourceMsg, int[] keyTables, ByteBuffer keyBuffer)
    {
        forwardRounds(sourceMsg, keyTables, keyBuffer);
        backwardRounds(sourceMsg, keyTables, keyBuffer);
        backwardRounds(sourceMsg, keyTables, keyBuffer);
        backwardRounds(sourceMsg, keyTables, keyBuffer);

        int n1 = sourceMsg[0];
        int n2 = sourceMsg[1];
        sourceMsg[0] = n2;
        sourceMsg[1] = n1;
    }

    /**
     * Runs only 16 forward rounds with no final swap, so sourceMsg keeps the halves exactly as the
     * last round left them.
     */
    public static void encryptHalf(int[] sourceMsg, int[] keyTables, ByteBuffer keyBuffer)
    {
        forwardRounds(sourceMsg, keyTables, keyBuffer);
        forwardRounds(sourceMsg, keyTables, keyBuffer);
    }

    /**
     * Eight rounds with subkeys 0 to 7. Each round key is word i minus word i + 8, so the buffer
     * must hold at least 16 ints. Sums wrap modulo 2^32 through int overflow, and byte b of the
     * sum indexes table b at offset b * 256.
     */
    private static void forwardRounds(int[] sourceMsg, int[] keyTables, ByteBuffer keyBuffer)
    {
        int N1 = sourceMsg[0], N2 = sourceMsg[1];
        int i = 0;
        for (int r = 0; r < 4; ++r)
        {
            int s1 = N1 + keyBuffer.getInt((i + 0) * 4) - keyBuffer.getInt((i + 8) * 4);
            N2 ^= keyTables[((s1) & 0xFF)];
            N2 ^= keyTables[(0x100) | ((s1 >>>= 8) & 0xFF)];
            N2 ^= keyTables[(0x200) | ((s1 >>>= 8) & 0xFF)];
            // After two unsigned shifts only the top byte remains, so the fourth index needs no
            // mask.
            N2 ^= keyTables[(0x300) | (s1 >>> 8)];
            i++;
            int s2 = N2 + keyBuffer.getInt((i + 0) * 4) - keyBuffer.getInt((i + 8) * 4);
            N1 ^= keyTables[((s2) & 0xFF)];
            N1 ^= keyTables[(0x100) | ((s2 >>>= 8) & 0xFF)];
            N1 ^= keyTables[(0x200) | ((s2 >>>= 8) & 0xFF)];
            N1 ^= keyTables[(0x300) | (s2 >>> 8)];
            i++;
        }

        sourceMsg[0] = N1;
        sourceMsg[1] = N2;
    }

    /**
     * Same rounds as forwardRounds, but with subkeys 7 down to 0, each still formed from word i
     * and word i + 8.
     */
    private static void backwardRounds(int[] sourceMsg, int[] keyTables, ByteBuffer keyBuffer)
    {
        int N1 = sourceMsg[0], N2 = sourceMsg[1];

        int i = 7;
        for (int r = 0; r < 4; ++r)
        {
            int s1 = N1 + keyBuffer.getInt((i + 0) * 4) - keyBuffer.getInt((i + 8) * 4);
            N2 ^= keyTables[((s1) & 0xFF)];
            N2 ^= keyTables[(0x100) | ((s1 >>>= 8) & 0xFF)];
            N2 ^= keyTables[(0x200) | ((s1 >>>= 8) & 0xFF)];
            N2 ^= keyTables[(0x300) | (s1 >>> 8)];
            i--;

            int s2 = N2 + keyBuffer.getInt((i + 0) * 4) - keyBuffer.getInt((i + 8) * 4);
            N1 ^= keyTables[((s2) & 0xFF)];
            N1 ^= keyTables[(0x100) | ((s2 >>>= 8) & 0xFF)];
            N1 ^= keyTables[(0x200) | ((s2 >>>= 8) & 0xFF)];
            N1 ^= keyTables[(0x300) | (s2 >>> 8)];
            i--;
        }

        sourceMsg[0] = N1;
        sourceMsg[1] = N2;
    }

    /**
     * Unrolled form of forwardRounds over an int array: round r uses key[r] - key[r + 8], so key
     * needs 16 ints.
     */
    private static void forwardRoundsKeyed(int[] sourceMsg, int[] keyTables, int[] key)
    {
        int n1 = sourceMsg[0];
        int n2 = sourceMsg[1];

        int i = 0;

        int s1 = n1 + key[i + 0] - key[i + 8];
        n2 ^= keyTables[((s1) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s1 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s1 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s1 >>> 8)];

        int s2 = n2 + key[i + 1] - key[i + 9];
        n1 ^= keyTables[((s2) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s2 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s2 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s2 >>> 8)];

        int s3 = n1 + key[i + 2] - key[i + 10];
        n2 ^= keyTables[((s3) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s3 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s3 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s3 >>> 8)];

        int s4 = n2 + key[i + 3] - key[i + 11];
        n1 ^= keyTables[((s4) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s4 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s4 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s4 >>> 8)];

        int s5 = n1 + key[i + 4] - key[i + 12];
        n2 ^= keyTables[((s5) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s5 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s5 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s5 >>> 8)];

        int s6 = n2 + key[i + 5] - key[i + 13];
        n1 ^= keyTables[((s6) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s6 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s6 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s6 >>> 8)];

        int s7 = n1 + key[i + 6] - key[i + 14];
        n2 ^= keyTables[((s7) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s7 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s7 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s7 >>> 8)];

        int s8 = n2 + key[i + 7] - key[i + 15];
        n1 ^= keyTables[((s8) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s8 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s8 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s8 >>> 8)];

        sourceMsg[0] = n1;
        sourceMsg[1] = n2;
    }
    /**
     * Unrolled reverse pass: with i = 7, round r uses key[7 - r] - key[15 - r] for r from 0 to 7.
     */
    private static void backwardRoundsKeyed(int[] sourceMsg, int[] keyTables, int[] key)
    {
        int n1 = sourceMsg[0];
        int n2 = sourceMsg[1];

        int i = 7;

        int s1 = n1 + key[i + 0] - key[i + 8];
        n2 ^= keyTables[((s1) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s1 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s1 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s1 >>> 8)];

        int s2 = n2 + key[i - 1] - key[i + 7];
        n1 ^= keyTables[((s2) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s2 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s2 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s2 >>> 8)];

        int s3 = n1 + key[i - 2] - key[i + 6];
        n2 ^= keyTables[((s3) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s3 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s3 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s3 >>> 8)];

        int s4 = n2 + key[i - 3] - key[i + 5];
        n1 ^= keyTables[((s4) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s4 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s4 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s4 >>> 8)];

        int s5 = n1 + key[i - 4] - key[i + 4];
        n2 ^= keyTables[((s5) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s5 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s5 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s5 >>> 8)];

        int s6 = n2 + key[i - 5] - key[i + 3];
        n1 ^= keyTables[((s6) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s6 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s6 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s6 >>> 8)];

        int s7 = n1 + key[i - 6] - key[i + 2];
        n2 ^= keyTables[((s7) & 0xFF)];
        n2 ^= keyTables[(0x100) | ((s7 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x200) | ((s7 >>>= 8) & 0xFF)];
        n2 ^= keyTables[(0x300) | (s7 >>> 8)];

        int s8 = n2 + key[i - 7] - key[i + 1];
        n1 ^= keyTables[((s8) & 0xFF)];
        n1 ^= keyTables[(0x100) | ((s8 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x200) | ((s8 >>>= 8) & 0xFF)];
        n1 ^= keyTables[(0x300) | (s8 >>> 8)];

        sourceMsg[0] = n1;
        sourceMsg[1] = n2;
    }

    /**
     * For byte value i, nibble sa selects sbox byte sa * 4 + shift, whose low nibble becomes the
     * high output nibble. Nibble sb selects sbox byte sb * 4 + shift, whose high nibble becomes
     * the low output nibble, so sbox needs 64 bytes. The result is placed at byte position shift
     * and rotated left by 11. XORing one entry per table therefore transforms a whole word.
     * Example: i = 0x3A with shift 0 reads sbox[12] and sbox[40].
     */
    public static int[] buildTables(byte[] sbox)
    {
        int[] keyTables = new int[1024];

        for (int i = 0; i < 256; ++i)
        {
            int sa = i >>> 4, sb = i & 0xf;
            for (int shift = 0; shift < 4; ++shift)
            {
                int s = (((sbox[(sa << 2) | shift] & 0xf) << 4) | ((sbox[(sb << 2) | shift] >> 4) & 0xf)) << (shift << 3);
                keyTables[(shift << 8) | i] = (s << 11) | (s >>> 21);
            }
        }

        return keyTables;
    }

    /**
     * Slots start empty; each must be filled by setKey before getKey or randomizeKeys uses it.
     */
    public Gost28147Engine(int keyCount){
        buffers = new ByteBuffer[keyCount];
        lengths = new int[keyCount];
    }

    public Gost28147Engine(int[][] keys) {
        this(keys.length);
        for (int n = 0; n < keys.length; n++) {
            setKey(n, keys[n]);
        }
    }

    /**
     * Reads by absolute offset, so the position left by setKey's relative writes does not matter.
     */
    public int[] getKey(int number) {
        int[] res = new int[lengths[number]];
        for (int n = 0; n < res.length; n++) {
            res[n] = buffers[number].getInt(n << 2);
        }
        return res;
    }
    public int getKeyCount() {
        return buffers.length;
    }

    /**
     * Any key already in the slot is released first. The ints are then copied into a new direct
     * buffer of 4 bytes each, and the caller's array is not kept.
     */
    public void setKey(int number, int[] key) {
        if (buffers[number] != null) {
            releaseBuffer(buffers[number]);
        }

        lengths[number] = key.length;
        buffers[number] = ByteBuffer.allocateDirect(key.length << 2);
        for (int n = 0; n < key.length; n++) {
            buffers[number].putInt(key[n]);
        }
    }

    /**
     * Overwrites every int of every slot with random words and then releases each buffer; each
     * slot must already hold a key.
     */
    public void randomizeKeys() {
        byte[] buf = new byte[4];
        ViPNetRandom rand = ViPNetRandom.getViPNetRandom();

        for (int n = 0; n < buffers.length; n++) {
            ByteBuffer buffer = buffers[n];
            for (int m = 0; m < lengths[n]; m++) {
                rand.nextSessionBytes(buf);
                // Four random bytes are assembled little-endian into an int and written at
                // absolute offset m * 4.
                buffer.putInt(m << 2,ByteOrder.LittleEndian.bytesToInt(buf,0));
            }

            releaseBuffer(buffer); //Содержимое старого ключа заменено случайными данными перед закрытием
        }
    }

    /**
     * Frees direct memory at once by calling the buffer's cleaner through reflection instead of
     * waiting for garbage collection. If the lookup or call throws, the exception is swallowed and
     * the memory is left to the collector.
     */
    private static void releaseBuffer(ByteBuffer buff) {
        try {
            Method getCleaner = buff.getClass().getDeclaredMethod("cleaner");

            Object cleaner = getCleaner.invoke(buff);

            if (cleaner != null) {
                Method clean = cleaner.getClass().getDeclaredMethod("clean");
                if (clean != null) {
                    clean.invoke(cleaner);
                }
            }
        } catch (Exception e) {
            //do nothing
        }
    }
}
