package ru.meldator.crypto.gost3410;

import java.util.Arrays;

import ru.meldator.crypto.BlockDigest;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR341112v512Spi;
import ru.meldator.crypto.gost3411.GostR3411Digest;

/**
 * ГОСТ Р 34.11-2012 для подписи: передает данные {@link GostR341112v256Spi} или {@link GostR341112v512Spi}.
 */
final class GostR341112Digest extends BlockDigest {
    private GostR3411Digest digest;
    private byte[] value;

    /** Хэш длиной 256 бит. */
    GostR341112Digest() {
        this(256);
    }

    /**
     * @param bits длина хэша, 256 или 512 бит.
     */
    GostR341112Digest(int bits) {
        super(bits / 8, 64);
        digest = bits == 512 ? new GostR341112v512Spi() : new GostR341112v256Spi();
        value = new byte[bits / 8];
    }

    @Override
    protected int processBlock(byte[] buffer, int offset, int length) {
        digest.engineUpdate(buffer, offset, length);
        return length;
    }

    @Override
    protected void finalizeBlock(byte[] buffer, int offset, int length) {
        digest.engineUpdate(buffer, offset, length);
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
        GostR341112Digest copy = (GostR341112Digest) super.clone();
        copy.digest = digest.clone();
        copy.value = value.clone();
        return copy;
    }
}
