/*
 * Computes a 32-bit GOST 28147-89 MAC under the JCE MacSpi contract. engineInit chooses the
 * parameter set and keeps the caller's key. engineUpdate fills an 8-byte buffer and hands full
 * blocks to processBlock, and engineDoFinal zero-pads and processes the last block. Both init and
 * finish end in engineReset, which restores the original key, so meshing never carries from one
 * message to the next.
 */
package ru.meldator.crypto.gost28147;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Disposable;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Имитовставка ГОСТ 28147-89 (32 бита). Блоки по 8 байт складываются по XOR с состоянием и
 * зашифровываются 16 циклами; последний неполный блок дополняется нулями. Для наборов параметров
 * с CryptoPro key meshing ключ меняется каждые 1024 байта. Без параметров используется
 * {@link Gost28147ParamSet#CryptoPro_A}.
 */
@ExcludeObfuscation
public final class Gost28147MacSpi extends MacSpi implements Inspectable, Disposable {

    /** CryptoPro_A, key 00..1f, message bytes i & 0xFF for i = 0..1039 (meshing after 1024 bytes). */
    private static final byte[] SELF_TEST_MAC = Hex.decode("20c7ae02");

    /**
     * key is the one in use. Under CryptoPro meshing it is replaced every 1024 bytes, while
     * originalKey keeps the caller's key.
     */
    private Gost28147SecretKey originalKey;
    private Gost28147SecretKey key;
    private Gost28147ParamSet paramSet;
    /**
     * Chaining value halves, both starting at zero.
     */
    private final int[] state = new int[2];
    /** The last block is kept here until more data or doFinal comes, so doFinal always has one. */
    private final byte[] buffer = new byte[8];
    private int bufferLength;
    private int meshingCount;

    @Override
    protected final int engineGetMacLength() {
        return 4;
    }

    @Override
    protected final void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        ClassInspector.inspect(getClass());
        if (!(key instanceof Gost28147SecretKey))
            throw new InvalidKeyException("Unsupported key: " + (key == null ? null : key.getClass().getName()));
        if (((Gost28147SecretKey) key).isDisposed()) throw new InvalidKeyException("key is disposed");
        if (params == null) {
            paramSet = Gost28147ParamSet.CryptoPro_A;
        } else if (params instanceof Gost28147MacParameterSpec) {
            paramSet = ((Gost28147MacParameterSpec) params).getParamSet();
        } else {
            throw new InvalidAlgorithmParameterException("Parameters should be instance of " + Gost28147MacParameterSpec.class.getName());
        }
        originalKey = (Gost28147SecretKey) key;
        engineReset();
    }

    @Override
    protected final void engineUpdate(byte input) {
        engineUpdate(new byte[]{input}, 0, 1);
    }

    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {
        while (len > 0) {
            // A full buffer is processed only once more input arrives. After 16 bytes the second
            // block stays buffered for doFinal, and empty input still yields one all-zero block.
            if (bufferLength == 8) {
                processBlock();
            }
            int n = Math.min(len, 8 - bufferLength);
            System.arraycopy(input, offset, buffer, bufferLength, n);
            bufferLength += n;
            offset += n;
            len -= n;
        }
    }

    @Override
    protected final byte[] engineDoFinal() {
        ClassInspector.inspect(getClass());
        // Padding from bufferLength also overwrites whatever engineReset left in the buffer. With
        // 3 bytes buffered, bytes 3..7 become 0.
        Arrays.fill(buffer, bufferLength, 8, (byte) 0);
        processBlock();
        byte[] mac = new byte[4];
        // Only state[0] is returned, as 4 little-endian bytes, which matches engineGetMacLength.
        ByteOrder.LittleEndian.intToBytes(state[0], mac, 0);
        engineReset();
        return mac;
    }

    @Override
    protected final void engineReset() {
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(buffer);
        state[0] = 0;
        state[1] = 0;
        bufferLength = 0;
        meshingCount = 0;
        key = originalKey;
    }

    private void processBlock() {
        state[0] ^= ByteOrder.LittleEndian.bytesToInt(buffer, 0);
        state[1] ^= ByteOrder.LittleEndian.bytesToInt(buffer, 4);
        key.mac(paramSet, state);
        bufferLength = 0;
        // For example, the 128th block brings meshingCount to 1024, so block 129 uses the meshed
        // key.
        if (paramSet.isCryptoProMeshing() && (meshingCount += 8) == 1024) {
            key = key.mesh(paramSet);
            meshingCount = 0;
        }
    }

    @Override
    public final void dispose() {
        engineReset();
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(state);
        originalKey = null;
        // With both references null, the instance needs engineInit again before it can process a
        // block.
        key = null;
    }

    @Override
    public final boolean doSelfTest() throws Exception {
        byte[] keyBytes = new byte[32];
        // 1040 bytes make 130 blocks, so the last two run under the meshed key and the expected
        // value also checks meshing.
        byte[] message = new byte[1040];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = (byte) i;
        }
        Gost28147MacSpi mac = new Gost28147MacSpi();
        mac.engineInit(new Gost28147SecretKey(keyBytes, ViPNetRandom.getViPNetRandom()), new Gost28147MacParameterSpec(Gost28147ParamSet.CryptoPro_A));
        mac.engineUpdate(message, 0, message.length);
        return Arrays.equals(mac.engineDoFinal(), SELF_TEST_MAC);
    }
}
