/*
 * A generic JCA KeyPairGenerator whose state lives in three fields. A subclass constructor sets
 * the default paramSet, initialize with a spec replaces all three, and generateKeyPair reads them.
 * generateKeyPair draws d, multiplies the base point to get Q, and hands Q and d to the subclass
 * hooks that build the concrete keys. initialize by key size is always refused.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Генератор ключевых пар ГОСТ Р 34.10. Without initialize it uses the default param set of the subclass,
 * the shared ViPNetRandom and ephemeral keys. The SecureRandom arguments are ignored: d always comes
 * from a ViPNetRandom.
 */
@ExcludeObfuscation
public abstract class GostR3410ECKeyPairGeneratorSpi<PS extends GostR3410ECParamSet> extends KeyPairGeneratorSpi {

    final String algorithmName;

    final ObjectIdentifier algorithmIdentifier;

    private final Class<? extends GostR3410ECKeyPairGeneratorParameterSpec<PS>> specClass;

    /**
     * Null until the subclass constructor assigns a default. generateKeyPair dereferences it, so
     * every subclass must set it.
     */
    PS paramSet;

    /**
     * Null until initialize supplies a spec's random, or until the first generateKeyPair falls
     * back to the shared source.
     */
    ViPNetRandom random;

    /**
     * Starts true, matching the ephemeral default of the single-argument parameter spec.
     */
    boolean ephemeral = true;

    GostR3410ECKeyPairGeneratorSpi(String algorithmName, ObjectIdentifier algorithmIdentifier,
                                   Class<? extends GostR3410ECKeyPairGeneratorParameterSpec<PS>> specClass) {
        this.algorithmName = algorithmName;
        this.algorithmIdentifier = algorithmIdentifier;
        this.specClass = specClass;
    }

    abstract void checkParameterSpec(GostR3410ECKeyPairGeneratorParameterSpec<? extends PS> spec) throws InvalidAlgorithmParameterException;

    abstract PublicKey createPublicKey(ECPoint Q);

    abstract PrivateKey createPrivateKey(BigInteger[] d);

    /**
     * A key size alone names no GOST R 34.10 param set.
     */
    @Override
    public void initialize(int keySize, SecureRandom ignored) {
        // For example, initialize(512, r) on the 512-bit generator throws
        // InvalidParameterException naming GostR341012v512KeyPairGeneratorParameterSpec.
        throw new InvalidParameterException(String.format("%s generator requires a %s", algorithmName, specClass.getSimpleName()));
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom ignored) throws InvalidAlgorithmParameterException {
        // A null params, or a spec for another family such as a 2001 spec given to the 512-bit
        // generator, fails isInstance here.
        if (!specClass.isInstance(params)) {
            throw new InvalidAlgorithmParameterException(String.format("%s generator requires a %s", algorithmName, specClass.getSimpleName()));
        }
        GostR3410ECKeyPairGeneratorParameterSpec<PS> spec = specClass.cast(params);
        // Validation runs before any field is assigned. A rejected spec leaves the previous param
        // set, random and flag in place.
        checkParameterSpec(spec);
        paramSet = spec.getParamSet();
        random = spec.getRandom();
        ephemeral = spec.isEphemeral();
    }

    @Override
    public KeyPair generateKeyPair() {
        // A lazy fallback. Once set, the same instance is kept for later calls and passed to every
        // private key built afterward.
        if (random == null) {
            random = ViPNetRandom.getViPNetRandom();
        }
        // The random source draws d with the param set's q as its bound.
        BigInteger d = random.nextEllipticBigInteger(paramSet.getQ());
        // Q = d·P is computed on the param set's fast base point and then converted to an ECPoint
        // for the public key.
        ECPoint Q = paramSet.getFastPointP().multiply(d).getPoint();
        // The public key is built before the private key. d goes in as a one-element array because
        // createPrivateKey and the private key constructors take an array.
        return new KeyPair(createPublicKey(Q), createPrivateKey(new BigInteger[]{d}));
    }
}
