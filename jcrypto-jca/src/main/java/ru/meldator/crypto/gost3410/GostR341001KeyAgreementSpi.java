/*
 * Runs a two-party GOST R 34.10-2001 key agreement through the JCA interface. Initialization takes
 * the local private key and an 8-byte IV that becomes the ukm number. A single doPhase then stores
 * the peer's public key, and generateSecret, when asked for a GOST28147-89 key, derives it with
 * the private key's generateSecret using a GOST R 34.11-94 digest. The peer key is cleared after
 * each derivation, while the private key and ukm stay. As a result, further agreements may follow
 * without another init.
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
import ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi;

@ExcludeObfuscation
public class GostR341001KeyAgreementSpi
        extends KeyAgreementSpi
        implements Disposable {
    private GostR341001PrivateKey privateKey;
    private GostR341001PublicKey publicKey;
    /**
     * Number read from the 8-byte IV; null while uninitialized or after a rejected IV, which
     * blocks doPhase.
     */
    private BigInteger ukm;

    @Override
    public void dispose(){
        privateKey = null;
        publicKey = null;
        ukm = null;
    }

    /**
     * Clears only the peer key, so privateKey and ukm survive and doPhase can be run again with
     * the same initialization.
     */
    void engineReset() {
        publicKey = null;
    }

    @Override
    protected void engineInit(Key key, SecureRandom ignored) throws InvalidKeyException {
        // A null key clears all state. Any other key is refused, because ukm can only come from an
        // IvParameterSpec.
        if (key == null) {
            dispose();
        } else {
            throw new UnsupportedOperationException(
                    "GOST3410-2001DH key agreement must be initialized using an IvParameterSpec");
        }
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec paramSpec, SecureRandom ignored) throws InvalidKeyException, InvalidAlgorithmParameterException {
        GostR341001PrivateKey privateKey;
        if (key == null)
            dispose();
        else if (key instanceof GostR341001PrivateKey)
            if ((privateKey = (GostR341001PrivateKey) key).isDisposed())
                throw new InvalidKeyException("key is disposed");
            else {
                this.privateKey = privateKey;
                // ukm is cleared before the IV is checked, so if any check below throws, ukm stays
                // null and doPhase refuses to run.
                ukm = null;
                if (paramSpec instanceof IvParameterSpec) {
                    IvParameterSpec ivSpec = (IvParameterSpec) paramSpec;
                    byte[] ivBytes = ivSpec.getIV();
                    if (ivBytes.length != 8)
                        throw new InvalidAlgorithmParameterException("IV length is not 8 bytes");
                    else {
                        ukm = ByteOrder.LittleEndian.bytesToBigInteger(ivBytes, 0, ivBytes.length);
                        // An all-zero IV gives a zero ukm, which is rejected and cleared again
                        // before the exception.
                        if (BigInteger.ZERO.equals(ukm)) {
                            ukm = null;
                            throw new InvalidAlgorithmParameterException("IV is zero");
                        } else {
                            // Drops a peer key left from an earlier agreement, so a fresh doPhase
                            // is required after each init.
                            engineReset();
                            return;
                        }
                    }
                } else
                    throw new InvalidAlgorithmParameterException("GOST3410-2001DH key agreement must be initialized using an IvParameterSpec");
            }
        else
            throw new InvalidKeyException(
                    String.format("unsupported %s/%s private key", key.getAlgorithm(), key.getFormat()));
    }


    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        // Checks run in a fixed order. First comes initialization, then whether a phase already
        // ran, and only then the key itself.
        if (privateKey == null || ukm == null)
            throw new IllegalStateException("key agreement is not initialized");
        else if (publicKey != null)
            throw new IllegalStateException("second phase already executed");
        else if (key == null)
            throw new InvalidKeyException("{key} is null");
        else if (key instanceof GostR341001PublicKey)
            if (!lastPhase)
                throw new UnsupportedOperationException("multiparty key agreement is not supported");
            else {
                GostR341001PublicKey publicKey;
                if ((publicKey = (GostR341001PublicKey) key).isDisposed())
                    throw new InvalidKeyException("key is disposed");
                else if (!privateKey.getParamSet().equals(publicKey.getParamSet()))
                    throw new InvalidKeyException("private and public keys are not from the same curve");
                else {
                    this.publicKey = publicKey;
                    return null;
                }
            }
        else
            throw new InvalidKeyException(
                    String.format("unsupported %s/%s public key", key.getAlgorithm(), key.getFormat()));
    }

    @Override
    protected byte[] engineGenerateSecret() {
        throw new UnsupportedOperationException("raw secret key is not available");
    }

    @Override
    protected int engineGenerateSecret(byte[] secret, int offset) throws ShortBufferException {
        throw new UnsupportedOperationException("raw secret key is not available");
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException {
        // All three values are needed: the private key and ukm from init, and the peer key from
        // doPhase.
        if (privateKey == null || publicKey == null || ukm == null) {
            throw new IllegalStateException("key agreement is not initialized or not completed");
        } else if (algorithm == null) {
            throw new NoSuchAlgorithmException("{algorithm} is null");
        } else if ("GOST28147-89".equalsIgnoreCase(algorithm) ||
                "1.2.643.2.2.21".equalsIgnoreCase(algorithm)
                ) {
            try {
                return privateKey.generateSecret(publicKey, ukm, new GostR341194CryptoProDigestSpi());
            } finally {
                // The finally block clears the peer key whether derivation succeeds or throws, so
                // each secret needs its own doPhase.
                engineReset();
            }
        } else {
            throw new NoSuchAlgorithmException(String.format("unsupported secret key algorithm %s", algorithm));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the key and ukm references when the object is collected.
        dispose();
        super.finalize();
    }
}
