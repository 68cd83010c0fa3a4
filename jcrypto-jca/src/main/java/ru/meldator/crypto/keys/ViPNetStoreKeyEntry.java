package ru.meldator.crypto.keys;

import java.security.Key;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/**
 * A key entry backed by a container entry. It reports no certificate entry of its own, so that
 * password-protected access through {@code KeyStore.getEntry} treats it as a key entry; its
 * certificate is the chain of the key.
 */
@ExcludeObfuscation
public class ViPNetStoreKeyEntry extends ViPNetEntry {

    /** Lets an entry set the validity of the keys it yields. */
    @ExcludeObfuscation
    public static final class Accessor {
        private Accessor() {
        }
    }

    private final String alias;
    private final ViPNetContainerEntry entry;
    private final Date creationDate;

    ViPNetStoreKeyEntry(String alias, ViPNetContainerEntry entry) {
        this(alias, entry, new Date());
    }

    ViPNetStoreKeyEntry(String alias, ViPNetContainerEntry entry, Date creationDate) {
        this.alias = alias;
        this.entry = entry;
        this.creationDate = creationDate;
    }

    public ViPNetContainerEntry getContainerEntry() {
        return entry;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean containsKey() {
        return true;
    }

    @Override
    public boolean containsCertificate() {
        return false;
    }

    @Override
    public Certificate getCertificate() {
        return entry.getInfo().getCertificate();
    }

    @Override
    public Certificate[] getCertificateChain() {
        Certificate certificate = getCertificate();
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Key getKey(Gost28147SecretKey kek) throws UnrecoverableKeyException {
        return entry.getKey(kek);
    }
}
