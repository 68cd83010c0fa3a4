package ru.meldator.crypto.gost28147;

import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * {@link AlgorithmParameterSpec} для ГОСТ 28147-89: набор параметров и необязательный IV.
 */
@ExcludeObfuscation
public final class Gost28147CipherParameterSpec implements AlgorithmParameterSpec {

    private final Gost28147ParamSet paramSet;
    private final byte[] iv;

    public Gost28147CipherParameterSpec(Gost28147ParamSet paramSet) {
        this(paramSet, null);
    }

    /**
     * paramSet is required. The IV may be null, otherwise it must be exactly 8 bytes; it is copied.
     */
    public Gost28147CipherParameterSpec(Gost28147ParamSet paramSet, byte[] iv) {
        if (paramSet == null) throw new IllegalArgumentException("{paramSet} is null");
        if (iv != null && iv.length != 8)
            throw new IllegalArgumentException("The length of {iv} array should be 8 bytes");
        this.paramSet = paramSet;
        this.iv = (iv != null) ? iv.clone() : null;
    }

    public Gost28147CipherParameterSpec(ObjectIdentifier oid) {
        this(Gost28147ParamSet.valueOf(oid));
    }

    public final Gost28147ParamSet getParamSet() {
        return paramSet;
    }

    /**
     * Returns a copy, or null when no IV was given.
     */
    public final byte[] getIV() {
        return (iv != null) ? iv.clone() : null;
    }
}
