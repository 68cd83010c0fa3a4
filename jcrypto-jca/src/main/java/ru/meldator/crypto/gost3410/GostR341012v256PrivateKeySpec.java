/*
 * Holds a 256-bit param set and a private scalar d as a key spec, and narrows generatePublic to
 * return GostR341012v256PublicKeySpec.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class GostR341012v256PrivateKeySpec extends GostR3410ECPrivateKeySpec<GostR341012v256ParamSet>
{
    public GostR341012v256PrivateKeySpec(GostR341012v256ParamSet paramSet, BigInteger d)
    {
        super(paramSet, d);
    }

    @Override
    public final GostR341012v256PublicKeySpec generatePublic()
    {
        return (GostR341012v256PublicKeySpec)super.generatePublic();
    }

    /**
     * Returns the concrete 256-bit spec type for the given point, keeping this spec's param set.
     */
    @Override
    final GostR3410ECPublicKeySpec<GostR341012v256ParamSet> createPublicInternal(ECPoint pointQ)
    {
        return new GostR341012v256PublicKeySpec(paramSet, pointQ);
    }
}
