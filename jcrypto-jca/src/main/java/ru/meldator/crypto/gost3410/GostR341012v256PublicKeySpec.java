/*
 * Public key spec pairing a 256-bit param set with the point Q, adding nothing beyond the generic
 * type.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class GostR341012v256PublicKeySpec extends GostR3410ECPublicKeySpec<GostR341012v256ParamSet>
{
    public GostR341012v256PublicKeySpec(GostR341012v256ParamSet paramSet, ECPoint pointQ)
    {
        super(paramSet, pointQ);
    }
}
