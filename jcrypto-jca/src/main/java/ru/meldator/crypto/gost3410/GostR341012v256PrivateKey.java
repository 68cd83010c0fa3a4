/*
 * Represents a 256-bit GOST R 34.10-2012 private key, created either directly or by decrypting a
 * 32-byte encrypted key with a GOST 28147 key, and produces the matching GostR341012v256PublicKey.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public final class GostR341012v256PrivateKey extends GostR3410ECPrivateKey<GostR341012v256ParamSet>
{
    /**
     * identifier and paramSet are checked before getDecrypted runs, so a null in either fails with
     * IllegalArgumentException without any decryption. The decrypted value is requested at 32
     * bytes, the algorithm name is always GOST3410-2012-256, and the new key reuses the random
     * source of decryptionKey.
     */
    public static GostR341012v256PrivateKey fromEncrypted(
        Gost28147ParamSet decryptionParamSet,
        Gost28147SecretKey decryptionKey,
        byte[] iv,
        byte[] encryptedKey,
        ObjectIdentifier identifier,
        GostR341012v256ParamSet paramSet,
        boolean ephemeral)
    {
        if (identifier == null)
            throw new IllegalArgumentException("{identifier} is null");
        if (paramSet == null)
            throw new IllegalArgumentException("{paramSet} is null");

        return new GostR341012v256PrivateKey(
            "GOST3410-2012-256",
            identifier,
            ephemeral,
            paramSet,
            getDecrypted(decryptionKey, decryptionParamSet, iv, encryptedKey, 32),
            decryptionKey.getRandom());
    }

    GostR341012v256PrivateKey(
        String algorithmName,
        ObjectIdentifier algorithmIdentifier,
        boolean ephemeral,
        GostR341012v256ParamSet paramSet,
        BigInteger[] d,
        ViPNetRandom random)
    {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
    }

    @Override
    public final GostR341012v256PublicKey generatePublic()
    {
        return (GostR341012v256PublicKey)super.generatePublic();
    }

    /**
     * Copies this key's name, identifier, ephemeral flag and param set onto the public key built
     * from the computed point.
     */
    @Override
    final GostR3410ECPublicKey<GostR341012v256ParamSet> createPublicInternal(ProjectivePoint fastPointQ)
    {
        return new GostR341012v256PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, fastPointQ);
    }
}
