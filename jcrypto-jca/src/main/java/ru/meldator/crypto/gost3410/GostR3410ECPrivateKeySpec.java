package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.KeySpec;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Закрытый ключ ГОСТ Р 34.10 в виде набора параметров и числа d.
 */
@ExcludeObfuscation
public abstract class GostR3410ECPrivateKeySpec<PS extends GostR3410ECParamSet> implements KeySpec {

    protected final PS paramSet;

    private final BigInteger d;

    GostR3410ECPrivateKeySpec(PS paramSet, BigInteger d) {
        this.paramSet = paramSet;
        this.d = d;
    }

    public final PS getParamSet() {
        return paramSet;
    }

    /**
     * @return d as the one part the key constructors take.
     */
    public final BigInteger[] getD() {
        return new BigInteger[]{d};
    }

    /**
     * @return Открытый ключ Q = d·P.
     */
    public GostR3410ECPublicKeySpec<PS> generatePublic() {
        return createPublicInternal(paramSet.getFastPointP().multiply(d).getPoint());
    }

    abstract GostR3410ECPublicKeySpec<PS> createPublicInternal(ECPoint pointQ);
}
