/*
 * Key pair generator for 256-bit GOST R 34.10-2012 keys. It gives the superclass a length check
 * for parameter specs and the constructors for both key halves. Those constructors read the
 * generator's current param set, ephemeral flag and random source, so both keys of a pair share
 * them.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public final class GostR341012v256KeyPairGeneratorSpi extends GostR3410ECKeyPairGeneratorSpi<GostR341012v256ParamSet> {

    private final int keyLength;

    /**
     * Constructs a SPI instance with 256 size parameter; CryptoPro_A is the default param set
     */
    public GostR341012v256KeyPairGeneratorSpi() {
        super("GOST3410-2012-256", TK26ObjectIdentifiers.id_tc26_gost3410_12_256,
              GostR341012v256KeyPairGeneratorParameterSpec.class);
        keyLength = 256;
        // Param set used until a parameter spec replaces it.
        paramSet = GostR341012v256ParamSet.CryptoPro_A;
    }

    @Override
    void checkParameterSpec(GostR3410ECKeyPairGeneratorParameterSpec<? extends GostR341012v256ParamSet> parametersSpec)
            throws InvalidAlgorithmParameterException {
        // Example: a param set of length 512 differs from 256 and is rejected before it can
        // replace the current one.
        if (parametersSpec.getParamSet().getLength() != keyLength) {
            throw new InvalidAlgorithmParameterException(String.format("generator requires parameter specification" +
                    " with %d-bit param set", keyLength));
        }
    }

    @Override
    PublicKey createPublicKey(ECPoint Q) {
        // The public key takes the same param set and ephemeral flag as the private key built
        // alongside it.
        return new GostR341012v256PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, Q);
    }

    @Override
    PrivateKey createPrivateKey(BigInteger[] d) {
        // The private key keeps the generator's random source.
        return new GostR341012v256PrivateKey(algorithmName, algorithmIdentifier, ephemeral, paramSet, d, random);
    }

}
