package ru.meldator.crypto.keys.keyTransport;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Loads a packed key into a key transport {@link KeyStore}: the recipient's private key, the packed
 * key and, when the packed key does not carry the sender's public key, the candidate sender keys.
 */
@ExcludeObfuscation
public final class Gost28147KeyTransportLoadParameter implements KeyStore.LoadStoreParameter {

    private final PrivateKey privateKey;
    private final byte[] packedKey;
    private final PublicKey[] senderPublicKeys;

    public Gost28147KeyTransportLoadParameter(PrivateKey privateKey, byte[] packedKey, PublicKey... senderPublicKeys) {
        this.privateKey = privateKey;
        this.packedKey = packedKey;
        this.senderPublicKeys = senderPublicKeys;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public byte[] getPackedKey() {
        return packedKey;
    }

    public PublicKey[] getSenderPublicKeys() {
        return senderPublicKeys;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
