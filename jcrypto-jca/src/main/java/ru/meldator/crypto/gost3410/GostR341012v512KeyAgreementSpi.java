/*
 * Reuses the 256-bit 2012 key agreement unchanged except for the digest factory. newDigest returns
 * a 512-bit GOST R 34.11-2012 digest in place of the inherited one.
 */
package ru.meldator.crypto.gost3410;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost3411.GostR341112v512Spi;
import ru.meldator.crypto.gost3411.GostR3411Digest;

/**
 * Key agreement GOST3410-2012-512DH: as GOST3410-2012-256DH, but with VKO_GOSTR3410_2012_512 (RFC 7836).
 */
@ExcludeObfuscation
public final class GostR341012v512KeyAgreementSpi extends GostR341012v256KeyAgreementSpi {

    @Override
    GostR3411Digest newDigest() {
        return new GostR341112v512Spi();
    }
}
