/*
 * Specializes the generic GOST EC key factory for R 34.10-2001 keys. The constructor hands the
 * superclass the concrete key and spec classes, and the overrides build those concrete types from
 * specs, from X.509 encodings and from existing keys. Each key it creates is stamped with this
 * factory's algorithm name and identifier. The two nested subclasses differ only in the name and
 * identifier, one for DH and one for signatures.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public abstract class GostR341001KeyFactorySpi
        extends GostR3410ECKeyFactorySpi<GostR341001ParamSet> {
    /**
     * <p>Создает провайдер для внутреннего использования.</p>
     * @param algorithm          имя алгоритма
     * @param algorithmIdentifier идентификатор алгоритма
     */
    GostR341001KeyFactorySpi(String algorithm, ObjectIdentifier algorithmIdentifier) {
        // The four classes match the types the create methods below return, so changing one side
        // means changing the other.
        super(algorithm, algorithmIdentifier,
                GostR341001PublicKey.class, GostR341001PublicKeySpec.class,
                GostR341001PrivateKey.class, GostR341001PrivateKeySpec.class
        );
    }

    @Override
    final GostR3410ECPublicKey<GostR341001ParamSet> createGostR3410ECPublicKey(GostR3410ECPublicKeySpec<GostR341001ParamSet> spec) throws InvalidKeySpecException {
        // The same spec yields a key labelled DH or signature, depending on which subclass built
        // it.
        return new GostR341001PublicKey(algorithmName, algorithmIdentifier, true, spec.getParamSet(), spec.getPointQ());
    }

    @Override
    public final GostR3410ECPublicKey<GostR341001ParamSet> createGostR3410ECPublicKey(X509EncodedKeySpec spec) throws InvalidKeySpecException {
        // Decoding of the X.509 bytes is left to GostR341001PublicKey.fromEncoded, which gets this
        // factory's name and identifier.
        return GostR341001PublicKey.fromEncoded(algorithmName, algorithmIdentifier, true, spec.getEncoded());
    }

    @Override
    final GostR3410ECPrivateKey<GostR341001ParamSet> createGostR3410ECPrivateKey(GostR3410ECPrivateKeySpec<GostR341001ParamSet> spec) throws InvalidKeySpecException {
        // The private key receives the random source returned by ViPNetRandom.getViPNetRandom().
        return new GostR341001PrivateKey(algorithmName, algorithmIdentifier, true,
                spec.getParamSet(), spec.getD(), ViPNetRandom.getViPNetRandom());
    }

    @Override
    GostR3410ECPublicKeySpec<GostR341001ParamSet> createGostR3410ECPublicKeySpec(GostR3410ECPublicKey<GostR341001ParamSet> key, Class<? extends KeySpec> spec) throws InvalidKeySpecException {
        // The requested spec class is not consulted. The parameter set and point Q are copied from
        // the key.
        return new GostR341001PublicKeySpec(key.paramSet, key.getPointQ());
    }

    @Override
    X509EncodedKeySpec createX509EncodedKeySpec(GostR3410ECPublicKey<GostR341001ParamSet> key, Class<? extends KeySpec> spec) throws InvalidKeySpecException {
        // The key's own encoding is wrapped unchanged.
        return new X509EncodedKeySpec(key.getEncoded());
    }

    @ExcludeObfuscation
    public static final class DH extends GostR341001KeyFactorySpi {
        public DH() {
            super("GOST3410-2001DH", GOSTObjectIdentifiers.id_GostR3410_2001DH);
        }
    }

    @ExcludeObfuscation
    public static final class Signature extends GostR341001KeyFactorySpi {
        public Signature() {
            super("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001);
        }
    }
}
