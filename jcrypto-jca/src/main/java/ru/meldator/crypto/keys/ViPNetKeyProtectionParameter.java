package ru.meldator.crypto.keys;

import java.security.KeyStore;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/** Protects a key store entry with a key encryption key given directly instead of a password. */
@ExcludeObfuscation
public final class ViPNetKeyProtectionParameter implements KeyStore.ProtectionParameter {

    private final Gost28147SecretKey secretKey;

    public ViPNetKeyProtectionParameter(Gost28147SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public Gost28147SecretKey getSecretKey() {
        return secretKey;
    }
}
