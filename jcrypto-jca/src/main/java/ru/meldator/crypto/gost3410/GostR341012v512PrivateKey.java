/*
 * A private key for 512-bit 2012 curves. The generator and the key factory build it through the
 * package constructor. fromEncrypted builds it from an encrypted value, decrypting with a GOST
 * 28147-89 key through the inherited getDecrypted. generatePublic narrows the inherited result by
 * a cast. It relies on createPublicInternal, which builds a 512-bit public key from the projective
 * point.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Закрытый ключ алгоритма {@code GOST3410-2012-512}.
 */
@ExcludeObfuscation
public final class GostR341012v512PrivateKey extends GostR3410ECPrivateKey<GostR341012v512ParamSet> {

    /**
     * Builds a key from an encrypted 64-byte value (a 128-byte blob of two mask parts). The name is always
     * "GOST3410-2012-512", and the key reuses the decryption key's random source.
     */
    public static GostR341012v512PrivateKey fromEncrypted(Gost28147ParamSet decryptionParamSet,
                                                          Gost28147SecretKey decryptionKey, byte[] iv, byte[] encryptedKey,
                                                          ObjectIdentifier identifier, GostR341012v512ParamSet paramSet,
                                                          boolean ephemeral) {
        // identifier and paramSet are checked before any decryption work starts, so a missing one
        // fails without touching the encrypted data.
        if (identifier == null) {
            throw new IllegalArgumentException("{identifier} is null");
        }
        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }
        // Arguments are evaluated left to right, so getDecrypted runs before
        // decryptionKey.getRandom(). The 64 passed to getDecrypted is the plain key length in
        // bytes, which is 512 bits.
        return new GostR341012v512PrivateKey("GOST3410-2012-512", identifier, ephemeral, paramSet,
                getDecrypted(decryptionKey, decryptionParamSet, iv, encryptedKey, 64), decryptionKey.getRandom());
    }

    GostR341012v512PrivateKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral,
                              GostR341012v512ParamSet paramSet, BigInteger[] d, ViPNetRandom random) {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
    }

    @Override
    public GostR341012v512PublicKey generatePublic() {
        // This cast holds because the public key is built by the createPublicInternal override
        // below.
        return (GostR341012v512PublicKey) super.generatePublic();
    }

    @Override
    GostR3410ECPublicKey<GostR341012v512ParamSet> createPublicInternal(ProjectivePoint fastPointQ) {
        // The public key inherits this private key's name, OID and ephemeral flag together with
        // its param set.
        return new GostR341012v512PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, fastPointQ);
    }
}
