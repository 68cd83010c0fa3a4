/*
 * A private key spec tied to 512-bit 2012 param sets. createPublicInternal wraps a point in a
 * GostR341012v512PublicKeySpec. generatePublic narrows the inherited result by a cast, so that
 * result must be the object createPublicInternal builds.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class GostR341012v512PrivateKeySpec extends GostR3410ECPrivateKeySpec<GostR341012v512ParamSet> {

    public GostR341012v512PrivateKeySpec(GostR341012v512ParamSet paramSet, BigInteger d) {
        super(paramSet, d);
    }

    @Override
    public GostR341012v512PublicKeySpec generatePublic() {
        return (GostR341012v512PublicKeySpec) super.generatePublic();
    }

    @Override
    GostR3410ECPublicKeySpec<GostR341012v512ParamSet> createPublicInternal(ECPoint pointQ) {
        return new GostR341012v512PublicKeySpec(paramSet, pointQ);
    }
}
