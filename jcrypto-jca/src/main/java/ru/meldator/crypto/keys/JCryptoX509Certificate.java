/*
 * Each overridden method forwards to the wrapped certificate, so encoding, signature, dates, names
 * and extensions are those of the wrapped object. The one exception is getPublicKey, which may
 * return a different key object. The key returned there is not used by verify or toString, which
 * rely on the wrapped certificate alone. Because getEncoded returns the wrapped bytes,
 * Certificate.equals, which compares encodings, treats the wrapper and the wrapped certificate as
 * equal.
 */
package ru.meldator.crypto.keys;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Set;

import ru.meldator.crypto.ViPNetKey;

/**
 * An X.509 certificate that delegates to the one it wraps, except that its public key comes from
 * the key factory registered for the key's algorithm (such as this provider's GOST keys), so that
 * it matches the algorithm of the private key it is stored with.
 */
final class JCryptoX509Certificate extends X509Certificate {

    private static final long serialVersionUID = 1L;

    /**
     * Source of every value returned below; set once in the constructor and never replaced.
     */
    private final X509Certificate certificate;

    JCryptoX509Certificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public PublicKey getPublicKey() {
        // The key as the wrapped certificate decoded it, possibly by a provider that knows nothing
        // of this provider's key classes.
        PublicKey key = certificate.getPublicKey();
        // A key that is already a ViPNetKey is returned as is, with no factory lookup or
        // re-encoding.
        if (key instanceof ViPNetKey)
            return key;
        try {
            // KeyFactory.getInstance with no provider name takes the first registered provider for
            // the algorithm name. The key's X.509 SubjectPublicKeyInfo encoding is then parsed
            // again, so a new key object is built on each call and nothing is cached.
            return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a rejected encoding falls back to the original key, so
            // callers get a key and no checked exception; runtime exceptions from the factory are
            // not caught.
            return key;
        }
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Checked against the current time by the wrapped certificate.
        certificate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return certificate.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return certificate.getIssuerDN();
    }

    @Override
    public Principal getSubjectDN() {
        return certificate.getSubjectDN();
    }

    @Override
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return certificate.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return certificate.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return certificate.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return certificate.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return certificate.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return certificate.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return certificate.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // The signature check uses only the wrapped certificate and the given key; getPublicKey
        // above plays no part.
        certificate.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        certificate.verify(key, sigProvider);
    }

    @Override
    public String toString() {
        // The text is the wrapped certificate's own, so any public key it shows is the originally
        // decoded one.
        return certificate.toString();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return certificate.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return certificate.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return certificate.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return certificate.getExtensionValue(oid);
    }
}
