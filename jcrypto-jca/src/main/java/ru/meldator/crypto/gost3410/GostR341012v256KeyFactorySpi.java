/*
 * Key factory for 256-bit GOST R 34.10-2012 keys, turning X.509 encodings and key specs into key
 * objects and public keys back into specs. The superclass drives the conversions and calls these
 * hooks, using the name, identifier and key and spec classes passed to its constructor. Both
 * spec-to-key hooks reject param sets whose length is not 256, so larger specs cannot produce keys
 * through this factory.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public final class GostR341012v256KeyFactorySpi extends GostR3410ECKeyFactorySpi<GostR341012v256ParamSet> {

    /**
     * Required param set length in bits; set to 256 by the constructor.
     */
    private final int keyLength;

    @SuppressWarnings("unchecked")
    public GostR341012v256KeyFactorySpi() {
        super("GOST3410-2012-256", TK26ObjectIdentifiers.id_tc26_gost3410_12_256, GostR341012v256PublicKey.class,
              GostR341012v256PublicKeySpec.class, GostR341012v256PrivateKey.class, GostR341012v256PrivateKeySpec.class);
        keyLength = 256;
    }

    @SuppressWarnings("unchecked")
    @Override
    public GostR3410ECPublicKey<GostR341012v256ParamSet> createGostR3410ECPublicKey(X509EncodedKeySpec keySpec)
        throws InvalidKeySpecException {
        // Decoding and validation happen in fromEncoded; keys built from an encoding are marked
        // ephemeral.
        return GostR341012v256PublicKey.fromEncoded(algorithmName,
            algorithmIdentifier,
                                                    true,
                                                    keySpec.getEncoded());
    }

    @SuppressWarnings("unchecked")
    @Override
    GostR3410ECPublicKey<GostR341012v256ParamSet> createGostR3410ECPublicKey(
        GostR3410ECPublicKeySpec<GostR341012v256ParamSet> keySpec)
        throws InvalidKeySpecException {

        // Example: a spec holding a 512-bit param set reports length 512, which differs from 256,
        // so it is rejected.
        if (keySpec.getParamSet().getLength() != keyLength) {
            throw new InvalidKeySpecException(String.format("factory requires key specification with %d-bit param set",
                                                            keyLength));
        }
        return new GostR341012v256PublicKey(algorithmName, algorithmIdentifier, true, keySpec.getParamSet(),
                                            keySpec.getPointQ());
    }

    @Override
    GostR3410ECPrivateKey<GostR341012v256ParamSet> createGostR3410ECPrivateKey(
        GostR3410ECPrivateKeySpec<GostR341012v256ParamSet> keySpec)
        throws InvalidKeySpecException {

        if (keySpec.getParamSet().getLength() != keyLength) {
            throw new InvalidKeySpecException(String.format("factory requires key specification with %d-bit param set",
                                                            keyLength));
        }
        // Each private key gets its random source from ViPNetRandom.getViPNetRandom() rather than
        // from the spec.
        return new GostR341012v256PrivateKey(algorithmName, algorithmIdentifier, true, keySpec.getParamSet(),
                                             keySpec.getD(), ViPNetRandom.getViPNetRandom());
    }

    @SuppressWarnings("unchecked")
    @Override
    GostR3410ECPublicKeySpec<GostR341012v256ParamSet> createGostR3410ECPublicKeySpec(
        GostR3410ECPublicKey<GostR341012v256ParamSet> key, Class<? extends KeySpec> keySpecClass) {
        // The requested spec class is not consulted; the result is always a 256-bit public key
        // spec built from the key's param set and point.
        return new GostR341012v256PublicKeySpec(key.paramSet, key.getPointQ());
    }

}
