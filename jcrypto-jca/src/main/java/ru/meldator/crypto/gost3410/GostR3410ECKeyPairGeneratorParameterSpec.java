/*
 * An immutable holder for the param set, the random source and the ephemeral flag.
 * GostR3410ECKeyPairGeneratorSpi.initialize copies all three into the generator. The constructors
 * are package-private, so only subclasses in this package fix the param set type.
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Параметры генерации ключевой пары ГОСТ Р 34.10: набор параметров, датчик случайных чисел и признак
 * временного ключа.
 */
@ExcludeObfuscation
public abstract class GostR3410ECKeyPairGeneratorParameterSpec<PS extends GostR3410ECParamSet> implements AlgorithmParameterSpec {

    private final PS paramSet;

    private final ViPNetRandom random;

    private final boolean ephemeral;

    /**
     * Uses the shared ViPNetRandom; the keys are ephemeral.
     */
    GostR3410ECKeyPairGeneratorParameterSpec(PS paramSet) {
        this(paramSet, ViPNetRandom.getViPNetRandom(), true);
    }

    /**
     * paramSet and random must be non-null, and ephemeral may take either value. A spec that
     * passes here always gives the generator a usable param set and random.
     */
    GostR3410ECKeyPairGeneratorParameterSpec(PS paramSet, ViPNetRandom random, boolean ephemeral) {
        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }
        if (random == null) {
            throw new IllegalArgumentException("{random} is null");
        }
        this.paramSet = paramSet;
        this.random = random;
        this.ephemeral = ephemeral;
    }

    public final PS getParamSet() {
        return paramSet;
    }

    public final ViPNetRandom getRandom() {
        // Returns the stored instance itself. A spec built with the single-argument constructor
        // therefore hands out the shared ViPNetRandom.
        return random;
    }

    public final boolean isEphemeral() {
        return ephemeral;
    }
}
