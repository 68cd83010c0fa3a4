/*
 * Adapts a GostR3411Digest to the BlockDigest interface. Every block, full or final, goes straight
 * to the wrapped digest, which does its own buffering. The finished hash is cached in value until
 * outputDigest copies it out, so finalizeBlock must run before outputDigest; otherwise the
 * zero-filled array is copied.
 */
package ru.meldator.crypto.gost3410;

import java.util.Arrays;

import ru.meldator.crypto.BlockDigest;
import ru.meldator.crypto.gost3411.GostR3411Digest;

/**
 * Хэш для подписи: передает данные {@link GostR3411Digest}.
 */
abstract class GostR3411BlockDigest extends BlockDigest {
    private GostR3411Digest digest;
    private byte[] value;

    GostR3411BlockDigest(GostR3411Digest digest, int digestSize, int blockSize) {
        super(digestSize, blockSize);
        this.digest = digest;
        value = new byte[digestSize];
    }

    @Override
    protected int processBlock(byte[] buffer, int offset, int length) {
        digest.engineUpdate(buffer, offset, length);
        return length;
    }

    @Override
    protected void finalizeBlock(byte[] buffer, int offset, int length) {
        digest.engineUpdate(buffer, offset, length);
        // engineDigest also resets the wrapped digest, so it is ready for the next message.
        value = digest.engineDigest();
    }

    @Override
    protected void outputDigest(byte[] buffer, int offset) {
        System.arraycopy(value, 0, buffer, offset, value.length);
    }

    @Override
    protected void resetState() {
        digest.engineReset();
        Arrays.fill(value, (byte) 0);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        GostR3411BlockDigest copy = (GostR3411BlockDigest) super.clone();
        // Deep copies, so the clone and the original never share digest state or the cached hash.
        copy.digest = digest.clone();
        copy.value = value.clone();
        return copy;
    }
}
