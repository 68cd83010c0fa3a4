package ru.meldator.crypto.keys;

import java.security.Key;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;

import ru.meldator.crypto.gost28147.Gost28147SecretKey;

/** One alias of a container key store. */
interface KeyStoreEntry {

    String getAlias();

    /** False for an empty slot. */
    boolean exists();

    boolean containsKey();

    boolean containsCertificate();

    Certificate getCertificate();

    Certificate[] getCertificateChain();

    Date getCreationDate();

    /** Decrypts the key with the KEK; null if the entry holds no key. */
    Key getKey(Gost28147SecretKey kek) throws UnrecoverableKeyException;
}
