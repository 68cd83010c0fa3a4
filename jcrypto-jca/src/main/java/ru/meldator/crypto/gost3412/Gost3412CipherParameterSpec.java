/*
 * Immutable holder for a GOST R 34.12-2015 parameter set and an optional 8-byte IV, consumed by
 * Gost3412AlgorithmParametersSpi. The constructors either take the set directly or resolve it from
 * an OID via Gost3412ParamSet.valueOf. Both of those paths reject a null set or OID and any IV
 * that is not 8 bytes long, and both clone the IV. The no-argument constructor, used by
 * forKUZNYECHIK, leaves both fields null.
 */
package ru.meldator.crypto.gost3412;

import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * {@link AlgorithmParameterSpec} для ГОСТ Р 34.12-2015.
 */
@ExcludeObfuscation
public final class Gost3412CipherParameterSpec implements AlgorithmParameterSpec {

    private final Gost3412ParamSet paramSet;
    private final byte[] iv;

    public Gost3412CipherParameterSpec() {
        this.paramSet = null;
        this.iv = null;
    }

    public Gost3412CipherParameterSpec(Gost3412ParamSet paramSet) {
        this(paramSet, null);
    }

    public Gost3412CipherParameterSpec(Gost3412ParamSet paramSet, byte[] iv) {
        if (paramSet == null) throw new IllegalArgumentException("{paramSet} is null");
        this.paramSet = paramSet;

        if (iv != null) {
            if (iv.length != 8)
                throw new IllegalArgumentException("The length of {iv} array should be 8 bytes");
            // Cloned so later writes to the caller's array cannot change the spec.
            this.iv = iv.clone();
        } else this.iv = null;
    }

    public Gost3412CipherParameterSpec(ObjectIdentifier oid) {
        this(oid, null);
    }

    public Gost3412CipherParameterSpec(ObjectIdentifier oid, byte[] iv) {
        if (oid == null) throw new IllegalArgumentException("{oid} is null");
        this.paramSet = Gost3412ParamSet.valueOf(oid);

        if (iv != null) {
            if (iv.length != 8)
                throw new IllegalArgumentException("The length of {iv} array should be 8 bytes");
            this.iv = iv.clone();
        } else this.iv = null;
    }

    public final Gost3412ParamSet getParamSet() {
        return paramSet;
    }

    public final byte[] getIV() {
        // A fresh copy on each call; null means no IV was supplied.
        return (iv != null) ? iv.clone() : null;
    }

    public static Gost3412CipherParameterSpec forMAGMA(byte[] iv) {
        // MAGMA is bound to the TC26_Z set; iv may be null, and otherwise it must be 8 bytes long.
        return new Gost3412CipherParameterSpec(Gost3412ParamSet.TC26_Z, iv);
    }

    public static Gost3412CipherParameterSpec forKUZNYECHIK() {
        return new Gost3412CipherParameterSpec();
    }
}
