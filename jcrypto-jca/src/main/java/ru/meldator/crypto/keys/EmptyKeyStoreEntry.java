/*
 * Stands for an alias with nothing stored: it reports that nothing exists, holds no key or
 * certificate, and every getter returns null, so callers get null or false without special cases.
 */
package ru.meldator.crypto.keys;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Date;

import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/** An empty slot: nothing exists, every getter gives null. */
final class EmptyKeyStoreEntry extends ViPNetEntry {

    /**
     * Holds no state, so one shared instance can serve every lookup that finds no entry.
     */
    static final EmptyKeyStoreEntry INSTANCE = new EmptyKeyStoreEntry();

    EmptyKeyStoreEntry() {
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean containsKey() {
        return false;
    }

    @Override
    public boolean containsCertificate() {
        return false;
    }

    @Override
    public Certificate getCertificate() {
        return null;
    }

    @Override
    public Certificate[] getCertificateChain() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public Key getKey(Gost28147SecretKey kek) {
        return null;
    }
}
