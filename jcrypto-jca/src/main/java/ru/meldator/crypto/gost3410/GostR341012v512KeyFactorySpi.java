/*
 * Binds the generic GOST R 34.10 key factory to 512-bit 2012 keys. The constructor passes the
 * algorithm name, the OID and the four concrete key and spec classes. The base class uses those
 * classes for its isInstance checks and casts. The overrides build the matching concrete objects.
 * Keys built here get true as their ephemeral argument.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Factory for 512-bit 2012 keys.
 */
@ExcludeObfuscation
public final class GostR341012v512KeyFactorySpi extends GostR3410ECKeyFactorySpi<GostR341012v512ParamSet> {

    public GostR341012v512KeyFactorySpi() {
        super("GOST3410-2012-512", TK26ObjectIdentifiers.id_tc26_gost3410_12_512, GostR341012v512PublicKey.class,
                GostR341012v512PublicKeySpec.class, GostR341012v512PrivateKey.class, GostR341012v512PrivateKeySpec.class);
    }

    @Override
    public GostR3410ECPublicKey<GostR341012v512ParamSet> createGostR3410ECPublicKey(X509EncodedKeySpec keySpec)
            throws InvalidKeySpecException {
        // Parsing the X.509 bytes is left to GostR341012v512PublicKey.fromEncoded. An
        // IllegalArgumentException it throws is turned into InvalidKeySpecException by the base
        // engineGeneratePublic.
        return GostR341012v512PublicKey.fromEncoded(algorithmName, algorithmIdentifier, true, keySpec.getEncoded());
    }

    @Override
    GostR3410ECPublicKey<GostR341012v512ParamSet> createGostR3410ECPublicKey(
            GostR3410ECPublicKeySpec<GostR341012v512ParamSet> keySpec) throws InvalidKeySpecException {
        return new GostR341012v512PublicKey(algorithmName, algorithmIdentifier, true, keySpec.getParamSet(),
                keySpec.getPointQ());
    }

    @Override
    GostR3410ECPrivateKey<GostR341012v512ParamSet> createGostR3410ECPrivateKey(
            GostR3410ECPrivateKeySpec<GostR341012v512ParamSet> keySpec) throws InvalidKeySpecException {
        // The private key gets the shared ViPNetRandom, because a private key spec carries no
        // random source of its own.
        return new GostR341012v512PrivateKey(algorithmName, algorithmIdentifier, true, keySpec.getParamSet(),
                keySpec.getD(), ViPNetRandom.getViPNetRandom());
    }

    @Override
    GostR3410ECPublicKeySpec<GostR341012v512ParamSet> createGostR3410ECPublicKeySpec(
            GostR3410ECPublicKey<GostR341012v512ParamSet> key, Class<? extends KeySpec> keySpecClass) {
        // Reads paramSet straight from the field, which is visible within this package, and pairs
        // it with the key's point.
        return new GostR341012v512PublicKeySpec(key.paramSet, key.getPointQ());
    }
}
