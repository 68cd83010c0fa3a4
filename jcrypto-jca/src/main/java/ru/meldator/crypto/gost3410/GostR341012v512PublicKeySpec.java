/*
 * Pairs a point Q with a 512-bit 2012 param set. The 512-bit key factory matches public specs by
 * this class and returns it for public keys.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class GostR341012v512PublicKeySpec extends GostR3410ECPublicKeySpec<GostR341012v512ParamSet> {

    public GostR341012v512PublicKeySpec(GostR341012v512ParamSet paramSet, ECPoint pointQ) {
        super(paramSet, pointQ);
    }
}
