/*
 * Key agreement that produces a GOST 28147-89 secret key from a GOST R 34.10-2012 private key, a
 * peer public key and a ukm value, for both 256- and 512-bit keys. Calls go in order: engineInit
 * with a private key and optional 8-byte IV, one engineDoPhase with the peer key as the last
 * phase, then engineGenerateSecret with an algorithm name. privateKey and ukm persist across
 * cycles, while publicKey is cleared after each secret so the same initialized state can serve
 * another peer. The hash comes from newDigest, which a subclass can replace.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR3411Digest;

@ExcludeObfuscation
public class GostR341012v256KeyAgreementSpi extends KeyAgreementSpi implements Disposable {

    /**
     * Set by engineInit and kept until dispose or the next init; either a 256- or a 512-bit
     * private key.
     */
    private GostR3410ECPrivateKey<? extends GostR3410ECParamSet> privateKey;
    /**
     * Peer key from the single allowed phase; non-null means a phase has run and a secret may be
     * generated.
     */
    private GostR3410ECPublicKey<? extends GostR3410ECParamSet> publicKey;
    /**
     * Derived from the IV or set to one; never zero while set, and null means the engine is not
     * initialized.
     */
    private BigInteger ukm;

    @Override
    public void dispose() {
        privateKey = null;
        publicKey = null;
        ukm = null;
    }

    /**
     * Clears only the peer key, keeping privateKey and ukm for the next engineDoPhase.
     */
    void engineReset() {
        publicKey = null;
    }

    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {

        // A null key resets the engine; a real key must come through the parameter overload, so
        // this overload never initializes.
        if (key == null) {
            dispose();
        } else {
            throw new UnsupportedOperationException(
                "GOST3410-2012-256DH key agreement must be initialized using an IvParameterSpec");
        }
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (key == null) {
            dispose();
            return;
        }

        // Only 256- and 512-bit 2012 private keys are accepted; 2001 keys fail here.
        if (!((key instanceof GostR341012v256PrivateKey) || (key instanceof GostR341012v512PrivateKey))) {
            throw new InvalidKeyException(String.format("unsupported %s/%s private key", key.getAlgorithm(),
                                                        key.getFormat()));
        }
        GostR3410ECPrivateKey privateKeyCast = (GostR3410ECPrivateKey) key;
        if (privateKeyCast.isDisposed()) {
            throw new InvalidKeyException("key is disposed");
        }
        // privateKey is stored before the IV is checked, so an IV failure leaves it set with ukm
        // null, and engineDoPhase still reports the engine as not initialized.
        privateKey = privateKeyCast;

        ukm = null;

        if (params instanceof IvParameterSpec) {

            IvParameterSpec spec = (IvParameterSpec) params;
            byte[] iv = spec.getIV();
            if (iv.length != 8) {
                throw new InvalidAlgorithmParameterException("IV length is not 8 bytes");
            }
            // Example: IV bytes 02 00 00 00 00 00 00 00 give ukm 2 under the little-endian
            // reading.
            ukm = ByteOrder.LittleEndian.bytesToBigInteger(iv, 0, iv.length);
            // A zero value is rejected, and ukm is nulled before throwing so the failed init
            // leaves no usable state.
            if (BigInteger.ZERO.equals(ukm)) {
                ukm = null;
                throw new InvalidAlgorithmParameterException("IV is zero");
            }

        } else {

            // no IV given: use ukm = 1
            ukm = BigInteger.ONE;
        }

        // Clears any peer key left from an earlier cycle so a fresh engineDoPhase is allowed.
        engineReset();
    }

    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {

        if ((privateKey == null) || (ukm == null)) {
            throw new IllegalStateException("key agreement is not initialized");
        }

        // Only one phase per cycle; a second call before engineGenerateSecret is refused.
        if (publicKey != null) {
            throw new IllegalStateException("second phase already executed");
        }
        if (key == null) {
            throw new InvalidKeyException("{key} is null");
        }
        if (!((key instanceof GostR341012v256PublicKey) || (key instanceof GostR341012v512PublicKey))) {
            throw new InvalidKeyException(String.format("unsupported %s/%s public key", key.getAlgorithm(),
                                                        key.getFormat()));
        }

        // Tested after the key checks, so an unsupported or null key is reported before the
        // multiparty refusal.
        if (!lastPhase) {
            throw new UnsupportedOperationException("multiparty key agreement is not supported");
        }

        GostR3410ECPublicKey publicKeyCast = (GostR3410ECPublicKey) key;
        if (publicKeyCast.isDisposed()) {
            throw new InvalidKeyException("key is disposed");
        }

        // Keys on different param sets cannot agree; the param set objects are compared with
        // equals.
        if (!privateKey.getParamSet().equals(publicKeyCast.getParamSet())) {
            throw new InvalidKeyException("private and public keys are not from the same curve");
        }

        publicKey = publicKeyCast;
        // A two-party agreement has no intermediate key, so nothing is returned.
        return null;
    }

    @Override
    protected byte[] engineGenerateSecret() {
        // Only the algorithm-named overload produces output; raw secret bytes are never exposed.
        throw new UnsupportedOperationException("raw secret key is not available");
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        throw new UnsupportedOperationException("raw secret key is not available");
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {

        if ((privateKey == null) || (publicKey == null) || (ukm == null)) {
            throw new IllegalStateException("key agreement is not initialized or not completed");
        }

        if (algorithm == null) {
            throw new NoSuchAlgorithmException("{algorithm} is null");
        }

        // Two algorithm names are accepted, compared ignoring case.
        if (!("GOST28147-89".equalsIgnoreCase(algorithm) || "1.2.643.2.2.21".equalsIgnoreCase(algorithm))) {
            throw new NoSuchAlgorithmException(String.format("unsupported secret key algorithm %s", algorithm));
        }

        try {
            GostR3411Digest spi = newDigest();
            // The private key's class selects the 256- or 512-bit path, and the public key is cast
            // to the class of the same size.
            return ((privateKey instanceof GostR341012v256PrivateKey)
                    ? ((GostR341012v256PrivateKey) privateKey).generateSecret(
                ((GostR341012v256PublicKey) publicKey), ukm, spi)
                    : ((GostR341012v512PrivateKey) privateKey).generateSecret(
                        ((GostR341012v512PublicKey) publicKey), ukm, spi));

        } finally {
            // clear public key for next cycle
            engineReset();
        }
    }

    /**
     * The hash of VKO_GOSTR3410_2012_256 (RFC 7836); GOST3410-2012-512DH takes the 512-bit one.
     */
    GostR3411Digest newDigest() {
        // A new digest per call, so no hash state carries over between secrets.
        return new GostR341112v256Spi();
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the key references if the engine is collected without dispose.
        dispose();
        super.finalize();
    }

}
