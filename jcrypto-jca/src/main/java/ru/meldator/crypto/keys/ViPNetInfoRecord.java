package ru.meldator.crypto.keys;

import java.security.cert.X509Certificate;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * The records of a container entry: the stored key, the key encryption key (may be null), the
 * certificate and the public key (X then Y, each little-endian); the last two may be null.
 */
@ExcludeObfuscation
public final class ViPNetInfoRecord {

    private final ViPNetKeyInfoRecord keyInfo;
    private final ViPNetKeyInfoRecord defenceKeyInfo;
    private final X509Certificate certificate;
    private final byte[] publicKey;

    public ViPNetInfoRecord(ViPNetKeyInfoRecord keyInfo, ViPNetKeyInfoRecord defenceKeyInfo) {
        this(keyInfo, defenceKeyInfo, null, null);
    }

    public ViPNetInfoRecord(ViPNetKeyInfoRecord keyInfo, ViPNetKeyInfoRecord defenceKeyInfo,
            X509Certificate certificate, byte[] publicKey) {
        this.keyInfo = keyInfo;
        this.defenceKeyInfo = defenceKeyInfo;
        this.certificate = certificate;
        this.publicKey = publicKey;
    }

    public ViPNetKeyInfoRecord getKeyInfo() {
        return keyInfo;
    }

    public ViPNetKeyInfoRecord getDefenceKeyInfo() {
        return defenceKeyInfo;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    byte[] getPublicKey() {
        return publicKey;
    }
}
