/*
 * A private key spec tied to 2001 param sets. createPublicInternal wraps a point in a
 * GostR341001PublicKeySpec. generatePublic narrows the inherited result by a cast, so that result
 * must be the object createPublicInternal builds.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class GostR341001PrivateKeySpec extends GostR3410ECPrivateKeySpec<GostR341001ParamSet> {

    public GostR341001PrivateKeySpec(GostR341001ParamSet paramSet, BigInteger d) {
        super(paramSet, d);
    }

    @Override
    public GostR341001PublicKeySpec generatePublic() {
        return (GostR341001PublicKeySpec) super.generatePublic();
    }

    @Override
    GostR3410ECPublicKeySpec<GostR341001ParamSet> createPublicInternal(ECPoint pointQ) {
        return new GostR341001PublicKeySpec(paramSet, pointQ);
    }
}
