/*
 * Carries the parameter set for the GOST 28147-89 MAC, which Gost28147MacSpi reads in engineInit.
 * Passing no spec there selects CryptoPro_A.
 */
package ru.meldator.crypto.gost28147;

import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * {@link AlgorithmParameterSpec} для имитовставки ГОСТ 28147-89: набор параметров.
 */
@ExcludeObfuscation
public class Gost28147MacParameterSpec implements AlgorithmParameterSpec {

    private final Gost28147ParamSet paramSet;

    public Gost28147MacParameterSpec(Gost28147ParamSet paramSet) {
        // Rejecting null here means getParamSet never returns null.
        if (paramSet == null) throw new IllegalArgumentException("{paramSet} is null");
        this.paramSet = paramSet;
    }

    public final Gost28147ParamSet getParamSet() {
        return paramSet;
    }
}
