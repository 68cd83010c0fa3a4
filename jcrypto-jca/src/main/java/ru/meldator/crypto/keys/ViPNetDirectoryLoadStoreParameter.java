/*
 * Carries the directory that ViPNetDirectoryKeyStoreSpi loads from and stores to; a null directory
 * is rejected when the object is constructed.
 */
package ru.meldator.crypto.keys;

import java.io.File;
import java.security.KeyStore;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class ViPNetDirectoryLoadStoreParameter implements KeyStore.LoadStoreParameter {
    private final File directory;

    public ViPNetDirectoryLoadStoreParameter(File directory) {
        if (directory == null) throw new IllegalArgumentException("{directory} is null");
        this.directory = directory;
    }

    public final File getDirectory() {
        return directory;
    }

    @Override
    public final KeyStore.ProtectionParameter getProtectionParameter() {
        // No password or other protection applies to the directory store.
        return null;
    }
}
