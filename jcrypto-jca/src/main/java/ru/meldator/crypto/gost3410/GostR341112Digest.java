package ru.meldator.crypto.gost3410;

import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR341112v512Spi;

/**
 * ГОСТ Р 34.11-2012 для подписи: передает данные {@link GostR341112v256Spi} или {@link GostR341112v512Spi}.
 */
final class GostR341112Digest extends GostR3411BlockDigest {
    /** Хэш длиной 256 бит. */
    GostR341112Digest() {
        this(256);
    }

    /**
     * @param bits длина хэша, 256 или 512 бит.
     */
    GostR341112Digest(int bits) {
        super(bits == 512 ? new GostR341112v512Spi() : new GostR341112v256Spi(), bits / 8, 64);
    }
}
