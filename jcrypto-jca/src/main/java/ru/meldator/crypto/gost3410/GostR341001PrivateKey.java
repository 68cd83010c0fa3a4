/*
 * Builds GOST R 34.10-2001 private keys, either by decrypting a wrapped private value or through
 * the package constructor, and derives matching public keys from them. fromEncrypted checks its
 * identifiers, unwraps the scalar with the inherited decryption helper and picks the algorithm
 * name from the identifier. createPublicInternal turns a computed point into a public key carrying
 * this key's name, identifier, ephemeral flag and param set.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public final class GostR341001PrivateKey extends GostR3410ECPrivateKey<GostR341001ParamSet> {

    public static GostR341001PrivateKey fromEncrypted(Gost28147ParamSet decryptionParamSet,
                                                      Gost28147SecretKey decryptionKey, byte[] iv, byte[] encryptedKey,
                                                      ObjectIdentifier identifier, GostR341001ParamSet paramSet,
                                                      boolean ephemeral) {

        // Identifier and param set are checked before any decryption work, so bad arguments fail
        // without touching the ciphertext.
        if (identifier == null) {
            throw new IllegalArgumentException("{identifier} is null");
        }
        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }
        BigInteger[] unwrappedD = getDecrypted(decryptionKey, decryptionParamSet, iv, encryptedKey, 32);
        // The DH identifier yields the name "GOST3410-2001DH"; any other identifier yields
        // "GOST3410-2001". The new key reuses the decryption key's random source.
        return new GostR341001PrivateKey(GOSTObjectIdentifiers.id_GostR3410_2001DH.equals(identifier)
                                         ? "GOST3410-2001DH" : "GOST3410-2001",
                                         identifier, ephemeral, paramSet, unwrappedD,
                                         decryptionKey.getRandom());
    }

    GostR341001PrivateKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral,
                          GostR341001ParamSet paramSet, BigInteger[] d, ViPNetRandom random) {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
    }

    @Override
    public GostR341001PublicKey generatePublic() {
        // Narrows the inherited result to the 2001 public key type; createPublicInternal in this
        // class constructs that type.
        return (GostR341001PublicKey) super.generatePublic();
    }

    @Override
    GostR3410ECPublicKey<GostR341001ParamSet> createPublicInternal(ProjectivePoint Q) {
        // The public key copies name, identifier, ephemeral flag and param set from this key, so
        // both halves of a pair describe the same algorithm and curve.
        return new GostR341001PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, Q);
    }

}
