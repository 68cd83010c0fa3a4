package ru.meldator.crypto.keys.keyTransport;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Packs the key stored under "key" of a key transport {@link KeyStore} for a recipient. Takes the
 * recipient's public key, an 8-byte non-zero UKM and optionally the sender's key pair (otherwise an
 * ephemeral pair is generated); after {@code store} it holds the packed key.
 */
@ExcludeObfuscation
public final class Gost28147KeyTransportStoreParameter implements KeyStore.LoadStoreParameter {

    private final PublicKey receiverPublicKey;
    private final byte[] ukm;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private byte[] packedKey;

    public Gost28147KeyTransportStoreParameter(PublicKey receiverPublicKey, byte[] ukm) {
        this(receiverPublicKey, ukm, null, null);
    }

    public Gost28147KeyTransportStoreParameter(PublicKey receiverPublicKey, byte[] ukm, PrivateKey privateKey, PublicKey publicKey) {
        this.receiverPublicKey = receiverPublicKey;
        this.ukm = ukm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public PublicKey getReceiverPublicKey() {
        return receiverPublicKey;
    }

    public byte[] getUkm() {
        return ukm;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** The packed key, set by {@code KeyStore.store}; null before. */
    public byte[] getPackedKey() {
        return packedKey;
    }

    void setPackedKey(byte[] packedKey) {
        this.packedKey = packedKey;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
