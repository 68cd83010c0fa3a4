package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3411.GostR341112v512Spi;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Key agreement GOST3410-2012-512DH: as GOST3410-2012-256DH, but with VKO_GOSTR3410_2012_512 (RFC 7836).
 */
@ExcludeObfuscation
public final class GostR341012v512KeyAgreementSpi extends GostR341012v256KeyAgreementSpi {

    /**
     * The 512-bit hash of the shared point is 64 bytes; its first 32 bytes become the GOST 28147-89 key
     * (64 bytes would be taken as a masked key and its mask).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    SecretKey generateSecret(GostR3410ECPrivateKey<? extends GostR3410ECParamSet> privateKey,
                             GostR3410ECPublicKey<? extends GostR3410ECParamSet> publicKey, BigInteger ukm)
            throws InvalidKeyException {
        byte[] vko = ((GostR3410ECPrivateKey) privateKey).vko(publicKey, ukm, new GostR341112v512Spi());
        byte[] key = Arrays.copyOf(vko, 32);
        try {
            return new Gost28147SecretKey(key, privateKey.getRandom());
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(vko);
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(key);
        }
    }
}
