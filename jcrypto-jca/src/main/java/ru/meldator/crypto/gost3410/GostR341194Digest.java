package ru.meldator.crypto.gost3410;

import ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi;

/**
 * ГОСТ Р 34.11-94 с параметрами CryptoPro для подписи: передает данные {@link GostR341194CryptoProDigestSpi}.
 */
final class GostR341194Digest extends GostR3411BlockDigest {
    GostR341194Digest() {
        super(new GostR341194CryptoProDigestSpi(), 32, 32);
    }
}
