/*
 * Binds the generic elliptic-curve public key spec to the 2001 param sets, holding a param set and
 * the point Q.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class GostR341001PublicKeySpec extends GostR3410ECPublicKeySpec<GostR341001ParamSet> {

    public GostR341001PublicKeySpec(GostR341001ParamSet paramSet, ECPoint Q) {
        super(paramSet, Q);
    }

}
