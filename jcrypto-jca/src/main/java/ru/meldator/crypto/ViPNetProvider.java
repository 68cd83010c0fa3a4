/*
 * Builds a JCA security provider for GOST digests, ciphers, MACs, key generation, signatures, key
 * agreement and key stores, and the provider is only created if a verification step for the
 * "jcrypto-jca" module returns OK. The constructor first runs that verification. Then, inside a
 * privileged block, it maps each algorithm name to an implementation class name, adds attributes
 * and OID aliases, and queues some of those class names for inspection. The queued names go
 * through testClasses, which loads each class once, caches it by name and passes it to
 * ClassInspector. Any failure there surfaces as an exception from the constructor or from
 * doSelfTest, and doSelfTest adds the cipher and MAC classes to the queue before running the same
 * inspection. Equality and hashing are built from the fixed name, version and info strings plus
 * the registered services.
 */
package ru.meldator.crypto;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Registered entries are class names looked up by the JCA framework, which loads and instantiates
 * the named class by reflection when getInstance is called. A misspelt class name therefore only
 * shows up at lookup time, or at inspection time for queued names.
 */
@ExcludeObfuscation
public final class ViPNetProvider extends Provider {
    /**
     * These three constants feed both the Provider superclass constructor and hashCode, so
     * changing one changes the provider's identity for lookups by name and for hashing.
     */
    public static final String NAME = "ViPNet";
    public static final double VERSION = 2.8d;
    private static final String INFO = "ViPNet Crypto Provider (implements GOST 28147-89, GOST R 34.10-2001, GOST R 34.10-2012, GOST R 34.11-94, GOST R 34.11-2012)";
    /**
     * Class names queued for ClassInspector, in inspection order. It is filled during construction
     * and extended by doSelfTest; it is package-private and mutable, so names may only be appended
     * while testClasses is not iterating it.
     */
    final List<String> classesToInspect;

    /**
     * Caches classes already loaded by testClasses, keyed by the same strings as classesToInspect,
     * so a later self-test does not call Class.forName again for a name it has seen.
     */
    private final Map<String, Class<? extends Inspectable>> nameToClassMap;

    public ViPNetProvider() {
        // Must be the first statement. It records name, version and info before verification, so
        // the verification below runs while the service table is still empty.
        super(NAME, VERSION, INFO);

        try
        {
            // Verification runs before anything is registered. A state other than OK, or a
            // VerificationException, aborts construction with JCryptoSignatureException, which is
            // unchecked since the constructor declares nothing, so no instance is returned after a
            // failed check.
            VerificationState state = VerificationProvider.verify("jcrypto-jca");

            if (state != VerificationState.OK) {
                throw new JCryptoSignatureException("Verification failed");
            }
        } catch (VerificationException e) {
            // The message and cause of the verification exception are carried over, so the caller
            // sees why verification could not run and not only that it failed.
            throw new JCryptoSignatureException(e.getMessage(), e);
        }

        // Both collections are created after verification and before the privileged block, which
        // appends to classesToInspect and reads nameToClassMap through testClasses. Creating them
        // after the block would make those calls hit null fields.
        this.classesToInspect = new ArrayList<>();
        this.nameToClassMap = new HashMap<>();

        // Registers the algorithm implementations, then inspects the classes queued for checking
        AccessController.doPrivileged(new PrivilegedAction() {
            // With a SecurityManager installed, Provider.put checks a putProviderProperty
            // permission. Running the puts and the class loading inside doPrivileged means only
            // this provider's own protection domain needs it, not every caller that constructs the
            // provider. The action returns null because it has no result.
            public final Object run() {
                // Each service follows one pattern: "Type.Name" maps to the implementation class
                // name, "Type.Name ImplementedIn" is an attribute, and "Alg.Alias.Type.X"
                // redirects X to the standard name. Aliases are registered with and without the
                // "OID." prefix, so getInstance succeeds whichever spelling the caller passes.
                ViPNetProvider.this.put("MessageDigest.GOST3411-94", "ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-94 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.GOST3411-94-CryptoPro", "GOST3411-94");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest." + GOSTObjectIdentifiers.id_GostR3411_94, "GOST3411-94");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.OID." + GOSTObjectIdentifiers.id_GostR3411_94, "GOST3411-94");
                // A further alias written as a literal dotted string rather than a constant; it
                // resolves to the same digest class as the names above.
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.1", "GOST3411-94");
                // Each queued name is added right after its registration. Only digests and
                // signatures are queued here, so the constructor inspects ten names, and the
                // cipher and MAC classes wait for doSelfTest.
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi");
                // A second GOST R 34.11-94 digest under its own name and alias; a request for
                // "GOST3411-94" or its aliases never reaches this class.
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Test", "ru.meldator.crypto.gost3411.GostR341194TestDigestSpi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-94-Test ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.1.2.643.2.2.30.0", "GOST3411-94-Test");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR341194TestDigestSpi");

                // The 2012 digests come in 256- and 512-bit variants, each with its own class,
                // name and TK26 OID alias, and none of these is an alias of another.
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-256", "ru.meldator.crypto.gost3411.GostR341112v256Spi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest." + TK26ObjectIdentifiers.id_tc26_gost3411_12_256, "GOST3411-2012-256");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.OID." + TK26ObjectIdentifiers.id_tc26_gost3411_12_256, "GOST3411-2012-256");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR341112v256Spi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-512", "ru.meldator.crypto.gost3411.GostR341112v512Spi");
                ViPNetProvider.this.put("MessageDigest.GOST3411-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest." + TK26ObjectIdentifiers.id_tc26_gost3411_12_512, "GOST3411-2012-512");
                ViPNetProvider.this.put("Alg.Alias.MessageDigest.OID." + TK26ObjectIdentifiers.id_tc26_gost3411_12_512, "GOST3411-2012-512");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR341112v512Spi");

                // KeyGenerator and SecretKeyFactory share the name GOST28147-89 and the same OID
                // alias. Aliases are scoped by engine type, so one OID can point to different
                // classes for different types without overwriting anything.
                ViPNetProvider.this.put("KeyGenerator.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147KeyGeneratorSpi");
                ViPNetProvider.this.put("KeyGenerator.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyGenerator." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.KeyGenerator.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("SecretKeyFactory.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147SecretKeyFactorySpi");
                ViPNetProvider.this.put("SecretKeyFactory.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.SecretKeyFactory." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.SecretKeyFactory.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");

                // SupportedModes and SupportedPaddings are pipe-separated lists that the JCA
                // matches against a requested transformation such as
                // "GOST28147-89/CBC/PKCS5Padding". A mode or padding outside these lists, for
                // example GCM, makes the framework skip this service for that transformation.
                ViPNetProvider.this.put("Cipher.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147CipherSpi");
                ViPNetProvider.this.put("Cipher.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Cipher.GOST28147-89 SupportedModes", "ECB|OFB|CFB|CBC");
                ViPNetProvider.this.put("Cipher.GOST28147-89 SupportedPaddings", "NOPADDING|ISO10126PADDING|PKCS5PADDING");
                // SupportedKeyClasses lets the framework choose this service for a key only when
                // the key is an instance of one of the listed classes.
                ViPNetProvider.this.put("Cipher.GOST28147-89 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");
                ViPNetProvider.this.put("Alg.Alias.Cipher." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.Cipher.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                // The cipher's parameters are registered under the same standard name and OID as
                // the cipher itself, which lets a Cipher and its AlgorithmParameters be found with
                // one identifier.
                ViPNetProvider.this.put("AlgorithmParameters.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147AlgorithmParametersSpi");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters.OID." + GOSTObjectIdentifiers.id_Gost28147_89, "GOST28147-89");

                // One parameters class answers to two different OIDs, so both pairs of aliases
                // resolve to the same GOST3412-2015 implementation.
                ViPNetProvider.this.put("AlgorithmParameters.GOST3412-2015", "ru.meldator.crypto.gost3412.Gost3412AlgorithmParametersSpi");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters." + TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma, "GOST3412-2015");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters.OID." + TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma, "GOST3412-2015");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters." + TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik, "GOST3412-2015");
                ViPNetProvider.this.put("Alg.Alias.AlgorithmParameters.OID." + TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik, "GOST3412-2015");

                // The MAC alias uses a separate MAC OID constant while the standard name equals
                // the cipher's. Mac and Cipher lookups stay apart because the type prefix differs.
                ViPNetProvider.this.put("Mac.GOST28147-89", "ru.meldator.crypto.gost28147.Gost28147MacSpi");
                ViPNetProvider.this.put("Mac.GOST28147-89 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.GOST28147-89 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey");
                ViPNetProvider.this.put("Alg.Alias.Mac." + GOSTObjectIdentifiers.id_Gost28147_89_MAC, "GOST28147-89");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + GOSTObjectIdentifiers.id_Gost28147_89_MAC, "GOST28147-89");

                // The three HMAC services are nested classes of one outer class, written in the $
                // binary-name form that Class.forName requires. Each accepts either a
                // Gost28147SecretKey or a GostMasterSecretKey.
                ViPNetProvider.this.put("Mac.HmacGOST3411-94", "ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_94");
                ViPNetProvider.this.put("Mac.HmacGOST3411-94 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.HmacGOST3411-94 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey|ru.meldator.crypto.gost3411.GostMasterSecretKey");
                ViPNetProvider.this.put("Alg.Alias.Mac." + GOSTObjectIdentifiers.id_HMACGostR3411_94, "HmacGOST3411-94");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + GOSTObjectIdentifiers.id_HMACGostR3411_94, "HmacGOST3411-94");

                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-256", "ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_12_256");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-256 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey|ru.meldator.crypto.gost3411.GostMasterSecretKey");
                ViPNetProvider.this.put("Alg.Alias.Mac." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256, "HmacGOST3411-2012-256");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256, "HmacGOST3411-2012-256");

                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-512", "ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_12_512");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Mac.HmacGOST3411-2012-512 SupportedKeyClasses", "ru.meldator.crypto.gost28147.Gost28147SecretKey|ru.meldator.crypto.gost3411.GostMasterSecretKey");
                ViPNetProvider.this.put("Alg.Alias.Mac." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512, "HmacGOST3411-2012-512");
                ViPNetProvider.this.put("Alg.Alias.Mac.OID." + TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512, "HmacGOST3411-2012-512");

                // The 2001 key pair generators and key factories are split into signature and DH
                // variants by nested class, each under its own name and OID alias.
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorSpi$Signature");
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");

                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001DH", "ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorSpi$DH");
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2001DH ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");

                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2012-256", "ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorSpi");
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + TK26ObjectIdentifiers.id_tc26_gost3410_12_256, "GOST3410-2012-256");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_256, "GOST3410-2012-256");

                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012v512KeyPairGeneratorSpi");
                ViPNetProvider.this.put("KeyPairGenerator.GOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.KeyPairGenerator.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");

                // KeyFactory reuses exactly the OIDs that KeyPairGenerator uses above. Because
                // aliases are kept per engine type, these entries add new mappings instead of
                // overwriting those.
                ViPNetProvider.this.put("KeyFactory.GOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001KeyFactorySpi$Signature");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + GOSTObjectIdentifiers.id_GostR3410_2001, "GOST3410-2001");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2001DH", "ru.meldator.crypto.gost3410.GostR341001KeyFactorySpi$DH");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2001DH ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");

                ViPNetProvider.this.put("KeyFactory.GOST3410-2012-256", "ru.meldator.crypto.gost3410.GostR341012v256KeyFactorySpi");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + TK26ObjectIdentifiers.id_tc26_gost3410_12_256, "GOST3410-2012-256");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_256, "GOST3410-2012-256");

                ViPNetProvider.this.put("KeyFactory.GOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012v512KeyFactorySpi");
                ViPNetProvider.this.put("KeyFactory.GOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.KeyFactory.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "GOST3410-2012-512");

                // Each curve gets a NONEwith signature and a digest-plus-sign signature. The
                // NONEwith one is aliased to the bare key algorithm OID, and the combined one to
                // the signature-with-digest OID.
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2001 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341001PrivateKey|ru.meldator.crypto.gost3410.GostR341001PublicKey");
                ViPNetProvider.this.put("Alg.Alias.Signature." + GOSTObjectIdentifiers.id_GostR3410_2001, "NONEwithGOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + GOSTObjectIdentifiers.id_GostR3410_2001, "NONEwithGOST3410-2001");
                // Both signature variants of every curve are queued, so a signature class that
                // fails inspection is reported while the provider is built rather than at first
                // use.
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3410.GostR341001SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.GOST3411-94withGOST3410-2001", "ru.meldator.crypto.gost3410.GostR341001SignatureSpi$WithGostR341194Digest");
                ViPNetProvider.this.put("Signature.GOST3411-94withGOST3410-2001 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.GOST3411-94withGOST3410-2001 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341001PrivateKey|ru.meldator.crypto.gost3410.GostR341001PublicKey");
                ViPNetProvider.this.put("Alg.Alias.Signature." + GOSTObjectIdentifiers.id_GostR3411_94_with_GostR3410_2001, "GOST3411-94withGOST3410-2001");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + GOSTObjectIdentifiers.id_GostR3411_94_with_GostR3410_2001, "GOST3411-94withGOST3410-2001");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3410.GostR341001SignatureSpi$WithGostR341194Digest");

                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-256", "ru.meldator.crypto.gost3410.GostR341012v256SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-256 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012v256PrivateKey|ru.meldator.crypto.gost3410.GostR341012v256PublicKey");
                // The same id_tc26_gost3410_12_256 OID is also an alias for KeyPairGenerator and
                // KeyFactory; under the Signature type it resolves to the NONEwith variant.
                ViPNetProvider.this.put("Alg.Alias.Signature." + TK26ObjectIdentifiers.id_tc26_gost3410_12_256, "NONEwithGOST3410-2012-256");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_256, "NONEwithGOST3410-2012-256");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3410.GostR341012v256SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.GOST3411-2012-256withGOST3410-2012-256", "ru.meldator.crypto.gost3410.GostR341012v256SignatureSpi$WithGostR341112Digest");
                ViPNetProvider.this.put("Signature.GOST3411-2012-256withGOST3410-2012-256 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.GOST3411-2012-256withGOST3410-2012-256 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012v256PrivateKey|ru.meldator.crypto.gost3410.GostR341012v256PublicKey");
                ViPNetProvider.this.put("Alg.Alias.Signature." + TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_256, "GOST3411-2012-256withGOST3410-2012-256");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_256, "GOST3411-2012-256withGOST3410-2012-256");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3410.GostR341012v256SignatureSpi$WithGostR341112Digest");

                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012v512SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.NONEwithGOST3410-2012-512 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012v512PrivateKey|ru.meldator.crypto.gost3410.GostR341012v512PublicKey");
                ViPNetProvider.this.put("Alg.Alias.Signature." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "NONEwithGOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + TK26ObjectIdentifiers.id_tc26_gost3410_12_512, "NONEwithGOST3410-2012-512");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3410.GostR341012v512SignatureSpi$WithoutDigest");
                ViPNetProvider.this.put("Signature.GOST3411-2012-512withGOST3410-2012-512", "ru.meldator.crypto.gost3410.GostR341012v512SignatureSpi$WithGostR341112Digest");
                ViPNetProvider.this.put("Signature.GOST3411-2012-512withGOST3410-2012-512 ImplementedIn", "Software");
                ViPNetProvider.this.put("Signature.GOST3411-2012-512withGOST3410-2012-512 SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012v512PrivateKey|ru.meldator.crypto.gost3410.GostR341012v512PublicKey");
                ViPNetProvider.this.put("Alg.Alias.Signature." + TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_512, "GOST3411-2012-512withGOST3410-2012-512");
                ViPNetProvider.this.put("Alg.Alias.Signature.OID." + TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_512, "GOST3411-2012-512withGOST3410-2012-512");
                ViPNetProvider.this.classesToInspect.add("ru.meldator.crypto.gost3410.GostR341012v512SignatureSpi$WithGostR341112Digest");

                // Key agreement for 2001 is aliased to the DH OID that the DH key pair generator
                // and key factory also use.
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2001DH", "ru.meldator.crypto.gost3410.GostR341001KeyAgreementSpi");
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2001DH ImplementedIn", "Software");
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2001DH SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341001PrivateKey|ru.meldator.crypto.gost3410.GostR341001PublicKey");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement.OID." + GOSTObjectIdentifiers.id_GostR3410_2001DH, "GOST3410-2001DH");

                ViPNetProvider.this.put("KeyAgreement.GOST3410-2012-256DH", "ru.meldator.crypto.gost3410.GostR341012v256KeyAgreementSpi");
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2012-256DH ImplementedIn", "Software");
                // Unlike the signature entries, both 2012 key agreement services list the 256- and
                // 512-bit key classes, so either service accepts either key size when matching by
                // key class.
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2012-256DH SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012v256PrivateKey|ru.meldator.crypto.gost3410.GostR341012v256PublicKey|ru.meldator.crypto.gost3410.GostR341012v512PrivateKey|ru.meldator.crypto.gost3410.GostR341012v512PublicKey");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement." + TK26ObjectIdentifiers.id_tc26_agreement_gost_3410_12_256, "GOST3410-2012-256DH");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement.OID." + TK26ObjectIdentifiers.id_tc26_agreement_gost_3410_12_256, "GOST3410-2012-256DH");

                ViPNetProvider.this.put("KeyAgreement.GOST3410-2012-512DH", "ru.meldator.crypto.gost3410.GostR341012v512KeyAgreementSpi");
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2012-512DH ImplementedIn", "Software");
                ViPNetProvider.this.put("KeyAgreement.GOST3410-2012-512DH SupportedKeyClasses", "ru.meldator.crypto.gost3410.GostR341012v256PrivateKey|ru.meldator.crypto.gost3410.GostR341012v256PublicKey|ru.meldator.crypto.gost3410.GostR341012v512PrivateKey|ru.meldator.crypto.gost3410.GostR341012v512PublicKey");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement." + TK26ObjectIdentifiers.id_tc26_agreement_gost_3410_12_512, "GOST3410-2012-512DH");
                ViPNetProvider.this.put("Alg.Alias.KeyAgreement.OID." + TK26ObjectIdentifiers.id_tc26_agreement_gost_3410_12_512, "GOST3410-2012-512DH");

                // The unsuffixed container type and the one ending in 3 name the same class, so
                // both give the same implementation; only the type ending in 2 uses the other
                // container class.
                ViPNetProvider.this.put("KeyStore.ViPNetDirectory", "ru.meldator.crypto.keys.ViPNetDirectoryKeyStoreSpi");
                ViPNetProvider.this.put("KeyStore.ViPNetContainer", "ru.meldator.crypto.keys.ViPNetContainerKeyStoreSpi3");
                ViPNetProvider.this.put("KeyStore.ViPNetContainer2", "ru.meldator.crypto.keys.ViPNetContainerKeyStoreSpi2");
                ViPNetProvider.this.put("KeyStore.ViPNetContainer3", "ru.meldator.crypto.keys.ViPNetContainerKeyStoreSpi3");
                // Key transport is registered under the KeyStore type, with one nested class per
                // key family; none of these store classes is queued for inspection.
                ViPNetProvider.this.put("KeyStore.KeyTransport-GOST3410-2001", "ru.meldator.crypto.keys.keyTransport.Gost28147KeyTransportSpi$Gost341001");
                ViPNetProvider.this.put("KeyStore.KeyTransport-GOST3410-2012-256", "ru.meldator.crypto.keys.keyTransport.Gost28147KeyTransportSpi$Gost341012v256");
                ViPNetProvider.this.put("KeyStore.KeyTransport-GOST3410-2012-512", "ru.meldator.crypto.keys.keyTransport.Gost28147KeyTransportSpi$Gost341012v512");

                // Inspection runs last, after every put. A failing class leaves the table fully
                // populated but aborts construction with its exception, so the instance is never
                // returned to the caller.
                ViPNetProvider.this.testClasses();
                return null;
            }
        });
    }

    /**
     * The hash is built only from the three constants, so every instance has the same hash code.
     * That stays consistent with equals, because two instances that differ in these values are
     * never equal.
     */
    @Override
    public final synchronized int hashCode() {
        return NAME.hashCode()+
                Double.valueOf(VERSION).hashCode()+
                INFO.hashCode();
    }

    /**
     * Equality requires the same concrete class, equal property tables via super.equals, the same
     * name and info, versions within 0.01, and equal service sets. Two providers built by this
     * constructor get the same registrations, so they compare equal unless one was later changed
     * with put or remove.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if(this == obj)
        {
            equal = true;
        }
        else
        {
            // Returning false at once also keeps the cast below from throwing ClassCastException,
            // since a different runtime class never gets past this check.
            if((obj == null) || (getClass() != obj.getClass())|| (!super.equals(obj)))
            {
                return false;
            }

            // The service sets are read from both objects after super.equals has compared their
            // raw property tables, so this adds a comparison of the parsed Service objects.
            Set<?> services = getServices();

            ViPNetProvider p = (ViPNetProvider) obj;
            Set<?> other = p.getServices();

            // Versions are compared with a tolerance instead of ==: 2.8 and 2.805 count as equal,
            // while 2.8 and 2.82 do not.
            if(getName().equals(p.getName()) && (Math.abs(getVersion() - p.getVersion()) < 0.01)
                    && getInfo().equals(p.getInfo()) && services.equals(other))
            {
                equal = true;
            }
            else
            {
                equal = false;
            }
        }

        return equal;
    }

    /**
     * Synchronized, so two concurrent self-tests cannot both append the extra names, or append
     * while the other is iterating. Gost28147CipherSpi acts as a marker: once it is present the
     * block is skipped, so repeated calls inspect the constructor's ten names plus these five
     * without duplicates.
     */
    public final synchronized void doSelfTest() {
        // The marker is checked and the five names are added before testClasses runs, because
        // adding to the list during its for-each loop would throw ConcurrentModificationException.
        if (!this.classesToInspect.contains("ru.meldator.crypto.gost28147.Gost28147CipherSpi"))
        {
            this.classesToInspect.add("ru.meldator.crypto.gost28147.Gost28147CipherSpi");
            this.classesToInspect.add("ru.meldator.crypto.gost28147.Gost28147MacSpi");
            this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_94");
            this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_12_256");
            this.classesToInspect.add("ru.meldator.crypto.gost3411.GostR3411HMacSpi$HMAC_12_512");
        }

        // Re-inspects every queued class, including those already checked by the constructor;
        // classes loaded before are taken from the cache.
        testClasses();
    }

    // Loads each queued class (caching it by name) and runs it through the inspector
    final void testClasses() {
        // Classes are inspected in list order. The first exception stops the loop, so later
        // classes in the list are not inspected on that call.
        for (String name : this.classesToInspect) {
            // A cache hit skips loading entirely, so only the first call for a name pays for
            // Class.forName.
            Class clazz = this.nameToClassMap.get(name);

            if (clazz == null) {
                try {
                    // Class.forName with one argument also initializes the class, so each queued
                    // implementation's static initializers run here on first load, using this
                    // class's class loader.
                    clazz = Class.forName(name);
                    this.nameToClassMap.put(name, clazz);
                } catch (ClassNotFoundException e) {
                    // A missing class becomes an unchecked IllegalStateException that names it and
                    // ends the constructor or doSelfTest call that triggered it.
                    throw new IllegalStateException("Unable to load class: " + name);
                }
            }

            // Cached and freshly loaded classes are inspected alike, so each call of testClasses
            // inspects every queued class again.
            ClassInspector.inspect(clazz);
        }
    }
}
