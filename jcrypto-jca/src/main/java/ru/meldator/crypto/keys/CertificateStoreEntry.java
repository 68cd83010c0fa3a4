/*
 * Holds one certificate under an alias with no key, so key lookups and chain requests on it give
 * null. It reports that it exists and holds a certificate. Its creation date is fixed when the
 * object is built, which for engineSetCertificateEntry is the moment of the call.
 */
package ru.meldator.crypto.keys;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Date;

import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/** A trusted certificate without a key. */
final class CertificateStoreEntry extends ViPNetEntry {

    private final String alias;
    private final Certificate certificate;
    private final Date creationDate = new Date();

    CertificateStoreEntry(String alias, Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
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
        return false;
    }

    @Override
    public boolean containsCertificate() {
        return true;
    }

    @Override
    public Certificate getCertificate() {
        return certificate;
    }

    @Override
    public Certificate[] getCertificateChain() {
        // No chain is kept, so engineGetCertificateChain returns null for certificate entries.
        return null;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Key getKey(Gost28147SecretKey kek) {
        // The KEK is ignored; engineGetEntry with a protection parameter therefore returns null
        // here.
        return null;
    }
}
