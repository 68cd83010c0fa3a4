/*
 * Holds a 32-byte GOST 28147-89 key value and copies it both on the way in and on the way out, so
 * no caller can change the stored bytes.
 */
package ru.meldator.crypto.gost28147;

import java.security.spec.KeySpec;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Значение ключа ГОСТ 28147-89 (32 байта).
 */
@ExcludeObfuscation
public class Gost28147SecretKeySpec implements KeySpec {

    private final byte[] key;

    public Gost28147SecretKeySpec(byte[] key) {
        // For example, a 16-byte array is rejected here with IllegalArgumentException.
        if (key == null || key.length != 32) throw new IllegalArgumentException("{key} is null or its length is not 32");
        this.key = key.clone();
    }

    /** Returns a copy of the key bytes. */
    public final byte[] getKey() {
        return key.clone();
    }
}
