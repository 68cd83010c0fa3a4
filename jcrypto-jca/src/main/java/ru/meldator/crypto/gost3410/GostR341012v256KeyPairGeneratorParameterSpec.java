/*
 * Parameter spec for generating 256-bit GOST R 34.10-2012 key pairs: it names the param set and,
 * depending on the constructor, the random source and the ephemeral flag. The one-argument form
 * leaves both to the superclass one-argument constructor.
 */
package ru.meldator.crypto.gost3410;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
public class GostR341012v256KeyPairGeneratorParameterSpec
    extends GostR3410ECKeyPairGeneratorParameterSpec<GostR341012v256ParamSet> {

    public GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet paramSet) {
        super(paramSet);
    }

    public GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet paramSet,
                                                        BioRandomResult bioRandomResult) {
        // Wraps the BioRandomResult in a new ViPNetRandom and always marks the generated keys as
        // not ephemeral.
        super(paramSet, new ViPNetRandom(bioRandomResult), false);
    }

    public GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet paramSet, ViPNetRandom random,
                                                        boolean ephemeral) {
        // Lets the caller set the random source and ephemeral flag directly.
        super(paramSet, random, ephemeral);
    }

}
