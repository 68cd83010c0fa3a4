/*
 * Specializes the generic GOST R 34.10 EC key pair generator for 2001 param sets. The constructor
 * fixes the name, the OID and the starting param set. The base generateKeyPair then calls back
 * createPublicKey and createPrivateKey, which wrap the point and the scalar array in 2001 key
 * classes. Those keys carry the generator's current name, OID, ephemeral flag and param set. DH
 * starts from CryptoPro_XchA and Signature from CryptoPro_A.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

/**
 * The two nested subclasses fix the algorithm name, OID and default param set.
 */
@ExcludeObfuscation
public abstract class GostR341001KeyPairGeneratorSpi extends GostR3410ECKeyPairGeneratorSpi<GostR341001ParamSet> {

    GostR341001KeyPairGeneratorSpi(String algorithm, ObjectIdentifier algorithmIdentifier, GostR341001ParamSet defaultParamSet) {
        super(algorithm, algorithmIdentifier, GostR341001KeyPairGeneratorParameterSpec.class);
        // The base constructor leaves paramSet null. Assigning the default here lets
        // generateKeyPair work without initialize, and initialize with a spec later overwrites it.
        paramSet = defaultParamSet;
    }

    /**
     * Every 2001 param set is 256 bits long, so there is nothing to check.
     */
    @Override
    final void checkParameterSpec(GostR3410ECKeyPairGeneratorParameterSpec<? extends GostR341001ParamSet> spec) throws InvalidAlgorithmParameterException {
    }

    @Override
    final PublicKey createPublicKey(ECPoint Q) {
        return new GostR341001PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, Q);
    }

    @Override
    final PrivateKey createPrivateKey(BigInteger[] d) {
        // The private key also receives the generator's random. generateKeyPair has already set
        // that field to the shared source if initialize was never called.
        return new GostR341001PrivateKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
    }

    @ExcludeObfuscation
    public static final class DH extends GostR341001KeyPairGeneratorSpi {
        public DH() {
            super("GOST3410-2001DH", GOSTObjectIdentifiers.id_GostR3410_2001DH, GostR341001ParamSet.CryptoPro_XchA);
        }
    }

    @ExcludeObfuscation
    public static final class Signature extends GostR341001KeyPairGeneratorSpi {
        public Signature() {
            super("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001, GostR341001ParamSet.CryptoPro_A);
        }
    }
}
