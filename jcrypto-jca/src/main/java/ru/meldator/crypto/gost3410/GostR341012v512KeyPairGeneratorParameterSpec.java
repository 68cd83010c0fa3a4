/*
 * Generation parameters fixed to 512-bit 2012 param sets. Randomness can come three ways: the
 * shared source with ephemeral keys, a fresh source seeded from a BioRandomResult, or an explicit
 * source together with an explicit flag.
 */
package ru.meldator.crypto.gost3410;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
public class GostR341012v512KeyPairGeneratorParameterSpec
        extends GostR3410ECKeyPairGeneratorParameterSpec<GostR341012v512ParamSet> {

    public GostR341012v512KeyPairGeneratorParameterSpec(GostR341012v512ParamSet paramSet) {
        // The base single-argument constructor supplies the shared ViPNetRandom and sets ephemeral
        // to true.
        super(paramSet);
    }

    /**
     * Seeds a ViPNetRandom from bioRandomResult. Keys generated with this spec are not ephemeral.
     */
    public GostR341012v512KeyPairGeneratorParameterSpec(GostR341012v512ParamSet paramSet, BioRandomResult bioRandomResult) {
        super(paramSet, new ViPNetRandom(bioRandomResult), false);
    }

    public GostR341012v512KeyPairGeneratorParameterSpec(GostR341012v512ParamSet paramSet, ViPNetRandom random, boolean ephemeral) {
        super(paramSet, random, ephemeral);
    }
}
