/*
 * Immutable pair of a GOST R 34.10 parameter set and an affine point Q. The constructor stores
 * both references as given and checks neither for null nor for curve membership.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.ECPoint;
import java.security.spec.KeySpec;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Открытый ключ ГОСТ Р 34.10 в виде набора параметров и точки Q.
 */
@ExcludeObfuscation
public abstract class GostR3410ECPublicKeySpec<PS extends GostR3410ECParamSet> implements KeySpec {

    private final PS paramSet;

    private final ECPoint pointQ;

    /**
     * Package-private, so only subclasses in this package fix the concrete parameter set type.
     */
    GostR3410ECPublicKeySpec(PS paramSet, ECPoint pointQ) {
        this.paramSet = paramSet;
        this.pointQ = pointQ;
    }

    public final PS getParamSet() {
        return paramSet;
    }

    public final ECPoint getPointQ() {
        return pointQ;
    }
}
