package ru.meldator.crypto.gost3410;

import java.util.Arrays;

import ru.meldator.crypto.BlockDigest;
import ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi;
import ru.meldator.crypto.gost3411.GostR3411Digest;

/**
 * ГОСТ Р 34.11-94 с параметрами CryptoPro для подписи: передает данные {@link GostR341194CryptoProDigestSpi}.
 */
final class GostR341194Digest extends BlockDigest {
    private GostR3411Digest digest = new GostR341194CryptoProDigestSpi();
    private byte[] value = new byte[32];

    GostR341194Digest() {
        super(32, 32);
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
        GostR341194Digest copy = (GostR341194Digest) super.clone();
        copy.digest = digest.clone();
        copy.value = value.clone();
        return copy;
    }
}
