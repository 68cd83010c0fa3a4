/*
 * Signature engines for GOST R 34.10-2001 in two forms that differ only in the digest stage handed
 * to the shared constructor. WithGostR341194Digest uses GostR341194Digest and its self-test feeds
 * a whole message; WithoutDigest uses CopyingBlockDigest(32) and its self-test feeds a 32-byte
 * message digest instead. The constructor fixes the value 64 and limits accepted keys to the 2001
 * public and private key classes, while signing and verifying come from the superclass. Each
 * doSelfTest passes verify a fresh instance of its own variant, a fixed private and public key on
 * CryptoPro_A, an input and an expected 64-byte signature.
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
import ru.meldator.oid.GOSTObjectIdentifiers;

@ExcludeObfuscation
public abstract class GostR341001SignatureSpi extends GostR3410ECSignatureSpi<GostR341001ParamSet> {

    @ExcludeObfuscation
    public static final class WithGostR341194Digest extends GostR341001SignatureSpi {

        @Override
        public boolean doSelfTest() throws Exception {
            // All constants in this call form one fixed test case passed together to verify, so
            // they have to be kept as a set.
            return verify(
                new GostR341001SignatureSpi.WithGostR341194Digest(), // the signature
                new GostR341001PrivateKey("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001, false,
                                          GostR341001ParamSet.CryptoPro_A,
                                          new BigInteger[] { new BigInteger("1a9aeec0f5da9de9a26169c762f0ac10533a0eab"
                                                                            + "5a1f8f52da38b89646e6ff8b", 16) },
                                          ViPNetRandom.getViPNetRandom()), // d
                new GostR341001PublicKey("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001, false,
                                         GostR341001ParamSet.CryptoPro_A,
                                         new ECPoint(new BigInteger("41b2e8d69aeb1739099304bde4dc9ed4cdab0c7d70e79688"
                                                                    + "45a43347bc248188", 16),
                                                     new BigInteger("5951448520ec65d1dd8013d0a422e9602b380f89b3aafbb"
                                                                    + "42b079c6b8f0df7b0", 16))), // (x, y)
                Hex.decode(// message
                    "dfee61e18c6163c84fb1801097cdd3809aa37c92e0a688af06b7bd176d0575bc0844472cef058d54cb5b29dbbcb3cf"
                    + "299e60369dc11398ff9e"),
                Hex.decode(// signature
                    "f7aeb7f416b30c190d3e5cdb541867f5fa22e77ee3dfcf46f95c94ba4a06d1678309bcc582cdc1b2cefcd3955a85b4"
                    + "56ca9c9402caf88963a47c3ed379fe12aa"));
        }

        public WithGostR341194Digest() {
            // The digest stage hashes the input, so this variant is given whole messages, as its
            // self-test input shows.
            super(new GostR341194Digest());
        }

    }

    @ExcludeObfuscation
    public static final class WithoutDigest extends GostR341001SignatureSpi {

        @Override
        public boolean doSelfTest() throws Exception {
            // Same test layout as the digest variant, but the input is already a 32-byte digest.
            return verify(
                new GostR341001SignatureSpi.WithoutDigest(), // the signature
                new GostR341001PrivateKey("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001, false,
                                          GostR341001ParamSet.CryptoPro_A,
                                          new BigInteger[] { new BigInteger("6468516d1a15560d373ef0b2dc0e830c9ae5409b"
                                                                            + "b4ab5b6d2a9ba9e2f7a71e9c", 16) },
                                          ViPNetRandom.getViPNetRandom()), // d
                new GostR341001PublicKey("GOST3410-2001", GOSTObjectIdentifiers.id_GostR3410_2001, false,
                                         GostR341001ParamSet.CryptoPro_A,
                                         new ECPoint(new BigInteger("34f7d80b50886e86695be1525eb74a8753572681"
                                                                    + "53b6fd7f1c61c22742fac12c", 16),
                                                     new BigInteger("32ea2f40402b6a987ce0e907acf6f8e8"
                                                                    + "c83222530af1c6245265a2ee511ef437", 16))), // (x, y)
                Hex.decode(// message digest
                    "84a4e5fe437bb9720324539a8c9c29af8e4d4df681d4647594c7cf5edb75e60f"),
                Hex.decode(// signature
                    "34d8aa800a5b3ce5d382f1768b166fa1c09878296f09b99f5d4c434839f24f1e"
                    + "9f5591daceee84206ec1d36a205eace8a659f6f2cc868dfc7384e5d40c427320"));
        }

        public WithoutDigest() {
            // The 32 matches the length of the self-test input here: 64 hex digits, that is 32
            // bytes.
            super(new CopyingBlockDigest(32));
        }

    }

    GostR341001SignatureSpi(BlockDigest digestSpi) {
        // 64 equals the byte length of the self-test signatures; the two class arguments restrict
        // which key types the engine accepts.
        super(64, digestSpi, GostR341001PublicKey.class, GostR341001PrivateKey.class);
    }

    /**
     * Adds no constraint on 2001 private keys: the method accepts every key passed to it.
     */
    @Override
    void checkPrivateKey(GostR3410ECPrivateKey<GostR341001ParamSet> key) throws InvalidKeyException {}

    /**
     * Likewise adds no constraint on 2001 public keys.
     */
    @Override
    void checkPublicKey(GostR3410ECPublicKey<GostR341001ParamSet> key) throws InvalidKeyException {}

}
