/*
 * Signature SPI for GOST R 34.10-2012 with 512-bit keys. The abstract base fixes the key classes
 * and rejects any key whose parameter set length differs from the configured key length. Two final
 * subclasses decide what is signed: WithGostR341112Digest passes the input through a 512-bit
 * GostR341112Digest, and WithoutDigest passes it through a CopyingBlockDigest of 64 bytes. Each
 * subclass also provides a self test that calls the inherited verify with a fresh instance, a
 * fixed key pair on the Test_512 parameter set, a fixed message and an expected signature.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.BlockDigest;
import ru.meldator.crypto.CopyingBlockDigest;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Subclasses supply only the constructor arguments and the self test; signing and verification
 * logic comes from GostR3410ECSignatureSpi.
 */
@ExcludeObfuscation
public abstract class GostR341012v512SignatureSpi
        extends GostR3410ECSignatureSpi<GostR341012v512ParamSet> {

    /**
     * Key length in bits that both key checks demand from a key's parameter set; both subclasses
     * pass 512.
     */
    private final int keyLength;

    /**
     * signatureSize and digestSpi go unchanged to the superclass, while keyLength is kept here
     * because only the key checks below use it.
     */
    GostR341012v512SignatureSpi(
            final int signatureSize,
            final BlockDigest digestSpi,
            final int keyLength
    ) {
        // Binds the SPI to the 512-bit public and private key classes, so the base class is typed
        // to accept only these key types.
        super(
            signatureSize,
            digestSpi,
            GostR341012v512PublicKey.class,
            GostR341012v512PrivateKey.class
        );
        this.keyLength = keyLength;
    }

    /**
     * Проверяет возможность использования закрытого ключа {@code key}.
     *
     * @param key проверяемый ключ
     * @throws InvalidKeyException ошибка проверки совместимости ключа
     */
    @Override
    final void checkPrivateKey(final GostR3410ECPrivateKey<GostR341012v512ParamSet> key) throws InvalidKeyException {
        // Bit lengths must match exactly: with keyLength 512, a parameter set reporting 256 fails
        // here with the message "signature requires 512-bit key".
        if (key.getParamSet().getLength() != keyLength) {
            throw new InvalidKeyException(String.format(
                    "signature requires %d-bit key",
                    keyLength
            ));
        }
    }

    /**
     * Проверяет возможность использования открытого ключа {@code key}.
     *
     * @param key проверяемый ключ
     * @throws InvalidKeyException ошибка проверки совместимости ключа
     */
    @Override
    final void checkPublicKey(final GostR3410ECPublicKey<GostR341012v512ParamSet> key) throws InvalidKeyException {
        // Same rule as for private keys, so signing and verification accept exactly the same
        // parameter lengths.
        if (key.getParamSet().getLength() != keyLength) {
            throw new InvalidKeyException(String.format(
                    "signature requires %d-bit key",
                    keyLength
            ));
        }
    }

    /**
     * Variant in which the data is fed to a GOST R 34.11-2012 digest with 512-bit output before
     * signing.
     */
    @ExcludeObfuscation
    public static final class WithGostR341112Digest extends GostR341012v512SignatureSpi {

        /**
         * 128-byte signature equals two 64-byte values, each as wide as the 512-bit key; the
         * digest output length, the key length and the last argument are all 512.
         */
        public WithGostR341112Digest() {
            super(128, new GostR341112Digest(512), 512);
        }

        /**
         * Self test over fixed data; it returns whatever the inherited verify reports.
         */
        @Override
        public final boolean doSelfTest() throws Exception {
            // The check runs on a new WithGostR341112Digest instance rather than on this one; the
            // private key is given as a one-element BigInteger array together with the
            // ViPNetRandom source, and the public key as an affine ECPoint on the same Test_512
            // parameter set.
            return verify(
                    new WithGostR341112Digest(),
                    new GostR341012v512PrivateKey(
                            "GOST3410-2012-512",
                            TK26ObjectIdentifiers.id_tc26_gost3410_12_512,
                            false,
                            GostR341012v512ParamSet.Test_512,
                            new BigInteger[]{
                                    new BigInteger("ba6048aadae241ba40936d47756d7c93091a0e8514669700ee"
                                            + "7508e508b102072e8123b2200a0563322dad2827e2714a"
                                            + "2636b7bfd18aadfc62967821fa18dd4", 16)
                            },
                            ViPNetRandom.getViPNetRandom()
                    ),
                    new GostR341012v512PublicKey(
                            "GOST3410-2012-512",
                            TK26ObjectIdentifiers.id_tc26_gost3410_12_512,
                            false,
                            GostR341012v512ParamSet.Test_512,
                            new ECPoint(
                                    new BigInteger("115dc5bc96760c7b48598d8ab9e740d4c4a85a65be33c18"
                                            + "15b5c320c854621dd5a515856d13314af69bc5b924c8b4d"
                                            + "dff75c45415c1d9dd9dd33612cd530efe1", 16),
                                    new BigInteger("37c7c90cd40b0f5621dc3ac1b751cfa0e2634fa0503b3d"
                                            + "52639f5d7fb72afd61ea199441d943ffe7f0c70a2759a3"
                                            + "cdb84c114e1f9339fdf27f35eca93677beec", 16)
                            )
                    ),
                    Hex.decode("8c5b0772297d77c64f0c561ddbde7a405a5d7c646c9739434"
                            + "1f4936553ee847191c5b03570141da733c570c1f9b6091b"
                            + "53ab8d4d7c4a4f5c61e0c9accff35437"),
                    Hex.decode("206b9e22bf881eb50a3953fc7f33930d02a5e496a45cddeb0459d"
                            + "580899a01cb27c77f10ae25149ed735b4af8c9f6f03faaeaa4bb"
                            + "5bd70500433364b0864de8b1366ba5cfc5af74cc7f928775"
                            + "88da0c858a53b924c71aab7122b7df6e45d9908d3ee2308f3"
                            + "e455d4f3fe1315bcbbeed2c15e6b888a11b2f114f2179d0af9"
                            + "ce15")
            );
        }
    }

    /**
     * Variant built on a CopyingBlockDigest instead of a hash function.
     */
    @ExcludeObfuscation
    public static final class WithoutDigest extends GostR341012v512SignatureSpi {
        /**
         * The 64 given to CopyingBlockDigest is 64 bytes, which equals the 512 bits passed as the
         * key length; the signature size stays 128 bytes, as in the digest variant.
         */
        public WithoutDigest() {
            super(128, new CopyingBlockDigest(64), 512);
        }

        /**
         * Self test for this variant, with the same structure as in WithGostR341112Digest.
         */
        @Override
        public final boolean doSelfTest() throws Exception {
            // Uses the same key pair, parameter set and message bytes as WithGostR341112Digest,
            // but a different expected signature; both the checked instance and the keys are
            // created anew on each call.
            return verify(
                    new WithoutDigest(),
                    new GostR341012v512PrivateKey(
                            "GOST3410-2012-512",
                            TK26ObjectIdentifiers.id_tc26_gost3410_12_512,
                            false,
                            GostR341012v512ParamSet.Test_512,
                            new BigInteger[]{
                                    new BigInteger("ba6048aadae241ba40936d47756d7c93091a0e8514669700ee"
                                            + "7508e508b102072e8123b2200a0563322dad2827e2714a"
                                            + "2636b7bfd18aadfc62967821fa18dd4", 16)
                            },
                            ViPNetRandom.getViPNetRandom()
                    ),
                    new GostR341012v512PublicKey(
                            "GOST3410-2012-512",
                            TK26ObjectIdentifiers.id_tc26_gost3410_12_512,
                            false,
                            GostR341012v512ParamSet.Test_512,
                            new ECPoint(
                                    new BigInteger("115dc5bc96760c7b48598d8ab9e740d4c4a85a65be33c18"
                                            + "15b5c320c854621dd5a515856d13314af69bc5b924c8b4d"
                                            + "dff75c45415c1d9dd9dd33612cd530efe1", 16),
                                    new BigInteger("37c7c90cd40b0f5621dc3ac1b751cfa0e2634fa0503b3d"
                                            + "52639f5d7fb72afd61ea199441d943ffe7f0c70a2759a3"
                                            + "cdb84c114e1f9339fdf27f35eca93677beec", 16)
                            )
                    ),
                    Hex.decode("8c5b0772297d77c64f0c561ddbde7a405a5d7c646c9739434"
                            + "1f4936553ee847191c5b03570141da733c570c1f9b6091b"
                            + "53ab8d4d7c4a4f5c61e0c9accff35437"),
                    Hex.decode("1081b394696ffe8e6585e7a9362d26b6325f56778aadbc081c0bf"
                            + "be933d52ff5823ce288e8c4f362526080df7f70ce406a6eeb1"
                            + "f56919cb92a9853bde73e5b4a2f86fa60a081091a23dd795e1"
                            + "e3c689ee512a3c82ee0dcc2643c78eea8fcacd354925584"
                            + "86b20f1c9ec197c90699850260c93bcbcd9c5c3317e"
                            + "19344e173ae36")
            );
        }
    }
}
