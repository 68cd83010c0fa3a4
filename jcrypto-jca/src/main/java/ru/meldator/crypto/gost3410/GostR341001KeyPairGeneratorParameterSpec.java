/*
 * Parameter spec for GOST R 34.10-2001 key pair generation whose constructors forward a parameter
 * set, a random source and an ephemeral flag to the generic spec.
 */
package ru.meldator.crypto.gost3410;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
public class GostR341001KeyPairGeneratorParameterSpec
        extends GostR3410ECKeyPairGeneratorParameterSpec<GostR341001ParamSet> {
    public GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet) {
        super(paramSet);
    }

    /**
     * The biometric result is wrapped in a new ViPNetRandom, and the key is marked non-ephemeral.
     */
    public GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet, BioRandomResult bioRandomResult) {
        super(paramSet, new ViPNetRandom(bioRandomResult), false);
    }

    public GostR341001KeyPairGeneratorParameterSpec(GostR341001ParamSet paramSet, ViPNetRandom random, boolean ephemeral) {
        super(paramSet, random, ephemeral);
    }
}
