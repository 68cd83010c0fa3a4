/*
 * Makes 256-bit GOST 28147-89 secret keys. Every engineInit overload leaves no state behind, and
 * each key's 32 bytes come from the shared ViPNetRandom instead of any SecureRandom passed in.
 */
package ru.meldator.crypto.gost28147;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Генератор ключей ГОСТ 28147-89 (256 бит). Значение ключа берется из датчика {@link ViPNetRandom}.
 */
@ExcludeObfuscation
public final class Gost28147KeyGeneratorSpi extends KeyGeneratorSpi {

    /**
     * The caller's SecureRandom is ignored.
     */
    @Override
    protected final void engineInit(SecureRandom random) {
    }

    @Override
    protected final void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("No parameters are supported");
    }

    @Override
    protected final void engineInit(int keysize, SecureRandom random) {
        // Any size other than 256 is refused, and 256 changes nothing.
        if (keysize != 256) throw new InvalidParameterException("Only 256-bit keys are supported");
    }

    @Override
    protected final SecretKey engineGenerateKey() {
        ViPNetRandom random = ViPNetRandom.getViPNetRandom();
        byte[] keyBytes = new byte[32];
        try {
            random.nextSessionBytes(keyBytes);
            return new Gost28147SecretKey(keyBytes, random);
        } finally {
            random.nextSynchroBytes(keyBytes);
        }
    }
}
