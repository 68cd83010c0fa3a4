package ru.meldator.crypto.gost3410;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.BlockDigest;
import ru.meldator.crypto.BufferedSignatureSpi;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;

/**
 * Holds at most one key at a time. An instance is either in signing mode with privateKey set or in
 * verification mode with publicKey set.
 */
abstract class GostR3410ECSignatureSpi<PS extends GostR3410ECParamSet> extends BufferedSignatureSpi implements Disposable, Inspectable {

    /**
     * Класс открытого ключа, допустимого в качестве эталона для проверки подписи.
     */
    private final Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass;

    /**
     * Ссылка на открытый ключ, используемый для проверки подписи.
     */
    private GostR3410ECPublicKey<PS> publicKey;

    /**
     * Класс закрытого ключа, допустимого в качестве эталона для формирования подписи.
     */
    private final Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass;

    /**
     * Ссылка на закрытый ключ, используемый для формирования подписи.
     */
    private GostR3410ECPrivateKey<PS> privateKey;

    /**
     * @param bufferSize    Размер внутреннего промежуточного буфера.
     * @param hash          Вычислитель хеша.
     * @param publicKeyClass  Класс открытого ключа, допустимого в качестве эталона для проверки подписи.
     * @param privateKeyClass Класс закрытого ключа, допустимого в качестве эталона для формирования подписи.
     */
    GostR3410ECSignatureSpi(int bufferSize, BlockDigest hash, Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass, Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass) {
        super(bufferSize, hash);
        this.publicKeyClass = publicKeyClass;
        this.privateKeyClass = privateKeyClass;
    }

    /**
     * Уничтожает все содержащиеся чувствительные данные и переводит драйвер цифровой подписи в неинициализированное
     * состояние.
     */
    @Override
    public void dispose() {
        privateKey = null;
        publicKey = null;
        engineReset();
    }

    @Override
    protected void checkInitialized() throws SignatureException {
        if (privateKey == null && publicKey == null) {
            throw new SignatureException("signature driver is not initialized");
        }
    }

    @Override
    public final void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // A null key does not raise an error. It disposes the driver and leaves it uninitialized.
        if (key == null) {
            dispose();
            return;
        }
        // Both references are cleared before validation, so a rejected key leaves the driver
        // uninitialized instead of in its previous mode.
        privateKey = null;
        publicKey = null;
        if (!privateKeyClass.isInstance(key)) {
            throw new InvalidKeyException(String.format("unsupported key %s (%s/%s)", key.getClass().getName(), key.getAlgorithm(), key.getFormat()));
        }
        GostR3410ECPrivateKey<PS> k = privateKeyClass.cast(key);
        if (k.isDisposed()) {
            throw new InvalidKeyException("key is disposed");
        }
        checkPrivateKey(k);
        privateKey = k;
        engineReset();
    }

    abstract void checkPrivateKey(GostR3410ECPrivateKey<PS> privateKey) throws InvalidKeyException;

    @Override
    protected final void engineSignInternal(final byte[] digest, byte[] outSign, final int outOffset) throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("signature is not initialized for signature creation");
        }
        ClassInspector.inspect(getClass());
        privateKey.sign(digest, outSign, outOffset);
    }

    @Override
    public final void engineInitVerify(PublicKey key) throws InvalidKeyException {
        // A null key disposes the driver, the same as engineInitSign does.
        if (key == null) {
            dispose();
            return;
        }
        // Cleared first, so a failed init cannot leave the earlier key usable.
        privateKey = null;
        publicKey = null;
        if (!publicKeyClass.isInstance(key)) {
            throw new InvalidKeyException(String.format("unsupported key %s (%s/%s)", key.getClass().getName(), key.getAlgorithm(), key.getFormat()));
        }
        GostR3410ECPublicKey<PS> k = publicKeyClass.cast(key);
        if (k.isDisposed()) {
            throw new InvalidKeyException("key is disposed");
        }
        checkPublicKey(k);
        publicKey = k;
        engineReset();
    }

    abstract void checkPublicKey(GostR3410ECPublicKey<PS> publicKey) throws InvalidKeyException;

    @Override
    protected final boolean engineVerifyInternal(final byte[] digest, final byte[] signature, final int off) throws SignatureException {
        if (publicKey == null) {
            throw new SignatureException("signature is not initialized for signature verification");
        }
        ClassInspector.inspect(getClass());
        return publicKey.verify(digest, signature, off);
    }

    @Override
    protected void engineResetInternal() {
        ClassInspector.inspect(getClass());
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Signs buff, verifies that signature with publicKey, and only then verifies expectedSignature over
     * the same data. It returns true only when both pass. The data is fed again before each
     * verification, and spi is left initialized for verification.
     */
    protected static <PS extends GostR3410ECParamSet> boolean verify(GostR3410ECSignatureSpi<PS> spi, GostR3410ECPrivateKey<PS> privateKey, GostR3410ECPublicKey<PS> publicKey, byte[] buff, byte[] expectedSignature) throws Exception {
        spi.engineInitSign(privateKey);
        spi.engineUpdate(buff, 0, buff.length);
        byte[] signature = spi.engineSign();
        spi.engineInitVerify(publicKey);
        spi.engineUpdate(buff, 0, buff.length);
        boolean result = spi.engineVerify(signature);
        if (result) {
            spi.engineUpdate(buff, 0, buff.length);
            result = spi.engineVerify(expectedSignature);
        }
        return result;
    }

}
