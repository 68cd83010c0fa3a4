/*
 * Turns a Gost28147SecretKeySpec into a Gost28147SecretKey bound to the shared ViPNetRandom, and
 * refuses every request to turn a key back into a spec. Translation passes through only keys that
 * are already Gost28147SecretKey.
 */
package ru.meldator.crypto.gost28147;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Фабрика ключей ГОСТ 28147-89 из {@link Gost28147SecretKeySpec} (в том числе {@link Gost28147PBKDF2KeySpec}).
 * Значение ключа наружу не выдается.
 */
@ExcludeObfuscation
public final class Gost28147SecretKeyFactorySpi extends SecretKeyFactorySpi {

    @Override
    public final SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof Gost28147SecretKeySpec))
            throw new InvalidKeySpecException("Key spec should be instance of " + Gost28147SecretKeySpec.class.getName());
        // getKey hands out a copy, so this local array can be overwritten without touching the
        // spec's stored bytes.
        byte[] keyBytes = ((Gost28147SecretKeySpec) keySpec).getKey();
        try {
            return new Gost28147SecretKey(keyBytes, ViPNetRandom.getViPNetRandom());
        } finally {
            // The finally block runs on both the normal and the exception path, so the local copy
            // is handed to nextSynchroBytes even when the key constructor throws.
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keyBytes);
        }
    }

    @Override
    protected final KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("The key value cannot be exported");
    }

    @Override
    protected final SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        // Keys of the provider's own class are returned as they are. Any other key, including
        // null, is rejected, and the message names its class or "null".
        if (key instanceof Gost28147SecretKey) return key;
        throw new InvalidKeyException("Unsupported key: " + (key == null ? null : key.getClass().getName()));
    }
}
