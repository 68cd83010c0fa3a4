/*
 * A generic JCA KeyFactory for GOST R 34.10 EC keys. Subclasses supply a name, an OID, the four
 * concrete key and spec classes, and builders for the concrete objects. The class fields drive all
 * matching through isInstance and cast. Public keys come from X.509 encodings or public specs, and
 * private keys only from private specs. Specs are given back only for public keys, as X.509 or as
 * the public spec class. Translation passes the factory's own keys through and re-parses other
 * X.509 public keys.
 */
package ru.meldator.crypto.gost3410;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Фабрика ключей ГОСТ Р 34.10: открытые ключи из X.509 и из спецификаций, закрытые ключи из спецификаций.
 * The value of a private key stays masked, so only public keys give specs back.
 */
@ExcludeObfuscation
public abstract class GostR3410ECKeyFactorySpi<PS extends GostR3410ECParamSet> extends KeyFactorySpi {

    final String algorithmName;

    final ObjectIdentifier algorithmIdentifier;

    /**
     * These four classes decide what this factory accepts. A spec or key of another GOST family
     * fails isInstance, even though it shares the base classes.
     */
    private final Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass;

    private final Class<? extends GostR3410ECPublicKeySpec<PS>> publicKeySpecClass;

    private final Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass;

    private final Class<? extends GostR3410ECPrivateKeySpec<PS>> privateKeySpecClass;

    GostR3410ECKeyFactorySpi(String algorithmName, ObjectIdentifier algorithmIdentifier,
                             Class<? extends GostR3410ECPublicKey<PS>> publicKeyClass,
                             Class<? extends GostR3410ECPublicKeySpec<PS>> publicKeySpecClass,
                             Class<? extends GostR3410ECPrivateKey<PS>> privateKeyClass,
                             Class<? extends GostR3410ECPrivateKeySpec<PS>> privateKeySpecClass) {
        this.algorithmName = algorithmName;
        this.algorithmIdentifier = algorithmIdentifier;
        this.publicKeyClass = publicKeyClass;
        this.publicKeySpecClass = publicKeySpecClass;
        this.privateKeyClass = privateKeyClass;
        this.privateKeySpecClass = privateKeySpecClass;
    }

    abstract GostR3410ECPublicKey<PS> createGostR3410ECPublicKey(GostR3410ECPublicKeySpec<PS> spec) throws InvalidKeySpecException;

    public abstract GostR3410ECPublicKey<PS> createGostR3410ECPublicKey(X509EncodedKeySpec spec) throws InvalidKeySpecException;

    abstract GostR3410ECPrivateKey<PS> createGostR3410ECPrivateKey(GostR3410ECPrivateKeySpec<PS> spec) throws InvalidKeySpecException;

    abstract GostR3410ECPublicKeySpec<PS> createGostR3410ECPublicKeySpec(GostR3410ECPublicKey<PS> key, Class<? extends KeySpec> spec) throws InvalidKeySpecException;

    /**
     * Re-wraps the key's own encoding. Subclasses may override it to build the X.509 spec
     * differently.
     */
    X509EncodedKeySpec createX509EncodedKeySpec(GostR3410ECPublicKey<PS> key, Class<? extends KeySpec> spec) throws InvalidKeySpecException {
        return new X509EncodedKeySpec(key.getEncoded());
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            // X.509 is tested first, so an encoded spec always goes to the subclass decoder.
            if (keySpec instanceof X509EncodedKeySpec) {
                return createGostR3410ECPublicKey((X509EncodedKeySpec) keySpec);
            }
            if (publicKeySpecClass.isInstance(keySpec)) {
                return createGostR3410ECPublicKey(publicKeySpecClass.cast(keySpec));
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
        // Reached when the spec matched neither branch, including null. The message then names the
        // class, or prints "null".
        throw new InvalidKeySpecException(String.format("unsupported key specification %s", keySpec == null ? null : keySpec.getClass().getName()));
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // A null spec fails isInstance and is reported as "null".
        if (!privateKeySpecClass.isInstance(keySpec)) {
            throw new InvalidKeySpecException(String.format("unsupported key specification %s", keySpec == null ? null : keySpec.getClass().getName()));
        }
        try {
            return createGostR3410ECPrivateKey(privateKeySpecClass.cast(keySpec));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // A private key skips this block and ends in the exception below, so its value never
        // leaves as a spec.
        if (publicKeyClass.isInstance(key)) {
            GostR3410ECPublicKey<PS> publicKey = publicKeyClass.cast(key);
            // This test is true when the requested class is X509EncodedKeySpec or one of its
            // supertypes. Because it comes first, a request for KeySpec.class, for example, yields
            // the X.509 form and not the public spec.
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                return keySpec.cast(createX509EncodedKeySpec(publicKey, keySpec));
            }
            if (keySpec.isAssignableFrom(publicKeySpecClass)) {
                return keySpec.cast(createGostR3410ECPublicKeySpec(publicKey, keySpec));
            }
        }
        throw new InvalidKeySpecException(String.format("unsupported key specification %s", keySpec.getName()));
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // The factory's own keys are returned as the same object, with no re-encoding.
        if (publicKeyClass.isInstance(key) || privateKeyClass.isInstance(key)) {
            return key;
        }
        // A public key from another provider is accepted only if it reports X.509 format. It is
        // then decoded through engineGeneratePublic, and a spec error becomes InvalidKeyException.
        // A private key of another class is rejected.
        if (key instanceof PublicKey && "X.509".equals(key.getFormat())) {
            try {
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            } catch (InvalidKeySpecException e) {
                throw new InvalidKeyException(e);
            }
        }
        throw new InvalidKeyException(String.format("unsupported key %s", key == null ? null : key.getClass().getName()));
    }
}
