/*
 * Provides GOST R 34.10-2012 signature engines restricted to 256-bit keys, in two variants: one
 * runs input through GostR341112Digest, and the other uses a CopyingBlockDigest of 32 instead. The
 * base class fixes the signature size, the digest and the accepted key classes. This class adds a
 * bit-length check on keys through the checkPrivateKey and checkPublicKey overrides. Each variant
 * carries a self-test with a fixed key pair on CryptoPro_A.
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

@ExcludeObfuscation
public abstract class GostR341012v256SignatureSpi extends GostR3410ECSignatureSpi<GostR341012v256ParamSet>
{
    /**
     * Required param set length in bits; both variants pass 256.
     */
    private final int keyLength;

    GostR341012v256SignatureSpi(int signatureSize, BlockDigest digestSpi, int keyLength)
    {
        super(signatureSize, digestSpi,
            GostR341012v256PublicKey.class,
            GostR341012v256PrivateKey.class);

        this.keyLength = keyLength;
    }

    @Override
    final void checkPrivateKey(GostR3410ECPrivateKey<GostR341012v256ParamSet> key)
        throws InvalidKeyException
    {
        // Compares the param set length, not the key class, so it enforces the bit length
        // separately from the accepted key class passed to the superclass.
        if (key.getParamSet().getLength() != keyLength)
            throw new InvalidKeyException(String.format("signature requires %d-bit key", keyLength));
    }

    @Override
    final void checkPublicKey(GostR3410ECPublicKey<GostR341012v256ParamSet> key)
        throws InvalidKeyException
    {
        // Same length rule as checkPrivateKey, applied to the public key side.
        if (key.getParamSet().getLength() != keyLength)
            throw new InvalidKeyException(String.format("signature requires %d-bit key", keyLength));
    }

    @ExcludeObfuscation
    public static final class WithGostR341112Digest extends GostR341012v256SignatureSpi
    {
        public WithGostR341112Digest()
        {
            // 64 is the signature size and 256 is the key length in bits that the checks above
            // demand.
            super(64, new GostR341112Digest(), 256);
        }

        @Override
        public final boolean doSelfTest()
            throws Exception
        {
            // Passes verify a fresh engine, a fixed private scalar with its public point on
            // CryptoPro_A, a 32-byte input and a 64-byte expected signature, and returns its
            // result.
            return verify(
                new GostR341012v256SignatureSpi.WithGostR341112Digest(),
                new GostR341012v256PrivateKey(
                    "GOST3410-2012-256",
                    TK26ObjectIdentifiers.id_tc26_gost3410_12_256,
                    false,
                    GostR341012v256ParamSet.CryptoPro_A,
                    new BigInteger[]
                    {
                        new BigInteger("6468516d1a15560d373ef0b2dc0e830c9ae5409bb4ab5b6d2a9ba9e2f7a71e9c", 16)
                    },
                    ViPNetRandom.getViPNetRandom()),
                new GostR341012v256PublicKey(
                    "GOST3410-2012-256",
                    TK26ObjectIdentifiers.id_tc26_gost3410_12_256,
                    false,
                    GostR341012v256ParamSet.CryptoPro_A,
                    new ECPoint(
                        new BigInteger("34f7d80b50886e86695be1525eb74a875357268153b6fd7f1c61c22742fac12c", 16),
                        new BigInteger("32ea2f40402b6a987ce0e907acf6f8e8c83222530af1c6245265a2ee511ef437", 16))),
                Hex.decode("84a4e5fe437bb9720324539a8c9c29af8e4d4df681d4647594c7cf5edb75e60f"),
                Hex.decode("96fc93a4bee019307f32ba06de10845db1b13db547550e280af36e6144ac68807d09b746d8a6e5bb1d1f30c275f8461a299373d339a06cc09f3220ea038231fb"));
        }
    }

    @ExcludeObfuscation
    public static final class WithoutDigest extends GostR341012v256SignatureSpi
    {
        public WithoutDigest()
        {
            // Same sizes as the hashed variant, but the digest stage is a CopyingBlockDigest of
            // 32.
            super(64, new CopyingBlockDigest(32), 256);
        }

        @Override
        public final boolean doSelfTest()
            throws Exception
        {
            // Uses the same key pair and 32-byte input as the hashed variant's self-test; only the
            // expected 64-byte signature differs, since the digest stage differs.
            return verify(
                new GostR341012v256SignatureSpi.WithoutDigest(),
                new GostR341012v256PrivateKey(
                    "GOST3410-2012-256",
                    TK26ObjectIdentifiers.id_tc26_gost3410_12_256,
                    false,
                    GostR341012v256ParamSet.CryptoPro_A,
                    new BigInteger[]
                    {
                        new BigInteger("6468516d1a15560d373ef0b2dc0e830c9ae5409bb4ab5b6d2a9ba9e2f7a71e9c", 16)
                    },
                    ViPNetRandom.getViPNetRandom()),
                new GostR341012v256PublicKey(
                    "GOST3410-2012-256",
                    TK26ObjectIdentifiers.id_tc26_gost3410_12_256,
                    false,
                    GostR341012v256ParamSet.CryptoPro_A,
                    new ECPoint(
                        new BigInteger("34f7d80b50886e86695be1525eb74a875357268153b6fd7f1c61c22742fac12c", 16),
                        new BigInteger("32ea2f40402b6a987ce0e907acf6f8e8c83222530af1c6245265a2ee511ef437", 16))),
                Hex.decode("84a4e5fe437bb9720324539a8c9c29af8e4d4df681d4647594c7cf5edb75e60f"),
                Hex.decode("34d8aa800a5b3ce5d382f1768b166fa1c09878296f09b99f5d4c434839f24f1e9f5591daceee84206ec1d36a205eace8a659f6f2cc868dfc7384e5d40c427320"));
        }
    }
}
