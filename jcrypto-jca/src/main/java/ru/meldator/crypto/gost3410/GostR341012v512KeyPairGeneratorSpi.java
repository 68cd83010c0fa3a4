/*
 * Plugs the 512-bit 2012 key classes into the generic generator. The base generateKeyPair calls
 * createPublicKey with Q and createPrivateKey with d. Each wraps its value with the generator's
 * current name, OID, ephemeral flag and param set, and the private key also gets the random.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Generator of 512-bit 2012 key pairs; paramSetA is the default param set.
 */
@ExcludeObfuscation
public final class GostR341012v512KeyPairGeneratorSpi extends GostR3410ECKeyPairGeneratorSpi<GostR341012v512ParamSet> {

    public GostR341012v512KeyPairGeneratorSpi() {
        super("GOST3410-2012-512", TK26ObjectIdentifiers.id_tc26_gost3410_12_512,
                GostR341012v512KeyPairGeneratorParameterSpec.class);
        // A default, so generateKeyPair works before initialize. initialize with a
        // GostR341012v512KeyPairGeneratorParameterSpec replaces it.
        paramSet = GostR341012v512ParamSet.A;
    }

    /**
     * Every 512-bit param set is 512 bits long, so there is nothing to check.
     */
    @Override
    void checkParameterSpec(GostR3410ECKeyPairGeneratorParameterSpec<? extends GostR341012v512ParamSet> parametersSpec) {
    }

    @Override
    PublicKey createPublicKey(ECPoint Q) {
        return new GostR341012v512PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, Q);
    }

    @Override
    PrivateKey createPrivateKey(BigInteger[] d) {
        return new GostR341012v512PrivateKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
    }
}
