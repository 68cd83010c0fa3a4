/*
 * Declares the named 256-bit curve parameter sets for GOST R 34.10-2012 and a registry that maps
 * object identifiers to them. Each constant is built with the constructor below and handed to the
 * registry when the class initializes. tryValueOf, valueOf and values then answer lookups from
 * that same registry. Public key decoding in GostR341012v256PublicKey resolves the encoded param
 * set identifier through tryValueOf, and the signature classes use CryptoPro_A for their
 * self-tests.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public final class GostR341012v256ParamSet extends GostR3410ECParamSet
{
    /**
     * This field must stay declared above the constants. Static initializers run in textual order,
     * so a constant placed before it would call register on a still-null registry and class
     * initialization would fail with a NullPointerException.
     */
    private static final ViPNetParamSet.Registry<GostR341012v256ParamSet> values =
        new ViPNetParamSet.Registry<GostR341012v256ParamSet>(GostR341012v256ParamSet.class);

    /**
     * Arguments follow the constructor order name, identifier, p, m, q, a, b, x, y. This set, like
     * the CryptoPro sets below, takes its identifier from GOSTObjectIdentifiers and passes equal
     * values for m and q.
     */
    public static final GostR341012v256ParamSet Test = values.register(new GostR341012v256ParamSet(
        "id-GostR3410-12-256-TestParamSet",
        GOSTObjectIdentifiers.id_GostR3410_2001_TestParamSet,
        new BigInteger("8000000000000000000000000000000000000000000000000000000000000431", 16),
        new BigInteger("8000000000000000000000000000000150fe8a1892976154c59cfc193accf5b3", 16),
        new BigInteger("8000000000000000000000000000000150fe8a1892976154c59cfc193accf5b3", 16),
        new BigInteger("7"),
        new BigInteger("5fbff498aa938ce739b8e022fbafef40563f6e6a3472fc2a514c0ce9dae23b7e", 16),
        new BigInteger("2"),
        new BigInteger("08e2a8a0e65147d4bd6316030e16d19c85c97f0a9ca267122b96abbcea7e8fc8", 16)));

    public static final GostR341012v256ParamSet CryptoPro_A = values.register(new GostR341012v256ParamSet(
        "id-GostR3410-12-256-CryptoPro-A-ParamSet",
        GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet,
        new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16),
        new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
        new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
        new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd94", 16),
        new BigInteger("166"),
        BigInteger.ONE,
        new BigInteger("8d91e471e0989cda27df505a453f2b7635294f2ddf23e3b122acc99c9e9f1e14", 16)));

    public static final GostR341012v256ParamSet CryptoPro_B = values.register(new GostR341012v256ParamSet(
        "id-GostR3410-12-256-CryptoPro-B-ParamSet",
        GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet,
        new BigInteger("8000000000000000000000000000000000000000000000000000000000000c99", 16),
        new BigInteger("800000000000000000000000000000015f700cfff1a624e5e497161bcc8a198f", 16),
        new BigInteger("800000000000000000000000000000015f700cfff1a624e5e497161bcc8a198f", 16),
        new BigInteger("8000000000000000000000000000000000000000000000000000000000000c96", 16),
        new BigInteger("3e1af419a269a5f866a7d3c25c3df80ae979259373ff2b182f49d4ce7e1bbc8b", 16),
        BigInteger.ONE,
        new BigInteger("3fa8124359f96680b83d1c3eb2c070e5c545c9858d03ecfb744bf8d717717efc", 16)));

    /**
     * The x argument here is zero, as it is for CryptoPro_XchB.
     */
    public static final GostR341012v256ParamSet CryptoPro_C = values.register(new GostR341012v256ParamSet(
        "id-GostR3410-12=256-CryptoPro-C-ParamSet",
        GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet,
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d759b", 16),
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d7598", 16),
        new BigInteger("32858"),
        BigInteger.ZERO,
        new BigInteger("41ece55743711a8c3cbf3783cd08c0ee4d4dc440d4641a8f366e550dfdb3bb67", 16)));

    /**
     * Carries exactly the same numeric values as CryptoPro_A but is a separate instance registered
     * under its own name and identifier. An identity comparison between the two is therefore false
     * even though every curve value matches.
     */
    public static final GostR341012v256ParamSet CryptoPro_XchA = values.register(new GostR341012v256ParamSet(
        "id-GostR3410-2001-CryptoPro-XchA-ParamSet",
        GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet,
        new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16),
        new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
        new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
        new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd94", 16),
        new BigInteger("166"),
        BigInteger.ONE,
        new BigInteger("8d91e471e0989cda27df505a453f2b7635294f2ddf23e3b122acc99c9e9f1e14", 16)));

    /**
     * Same numeric values as CryptoPro_C, and likewise a separate registered instance with its own
     * identifier.
     */
    public static final GostR341012v256ParamSet CryptoPro_XchB = values.register(new GostR341012v256ParamSet(
        "id-GostR3410-2001-CryptoPro-XchB-ParamSet",
        GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet,
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d759b", 16),
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
        new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d7598", 16),
        new BigInteger("32858"),
        BigInteger.ZERO,
        new BigInteger("41ece55743711a8c3cbf3783cd08c0ee4d4dc440d4641a8f366e550dfdb3bb67", 16)));

    /**
     * The only set here identified through TK26ObjectIdentifiers, and the only one whose m and q
     * arguments differ.
     */
    public static final GostR341012v256ParamSet A_256 = values.register(new GostR341012v256ParamSet(
        "id-tc26-gost-3410-2012-256-paramSetA",
        TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA,
        new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16),
        new BigInteger("1000000000000000000000000000000003F63377F21ED98D70456BD55B0D8319C", 16),
        new BigInteger("400000000000000000000000000000000FD8CDDFC87B6635C115AF556C360C67", 16),
        new BigInteger("C2173F1513981673AF4892C23035A27CE25E2013BF95AA33B22C656F277E7335", 16),
        new BigInteger("295F9BAE7428ED9CCC20E7C359A9D41A22FCCD9108E17BF7BA9337A6F8AE9513", 16),
        new BigInteger("91E38443A5E82C0D880923425712B2BB658B9196932E02C78B2582FE742DAA28", 16),
        new BigInteger("32879423AB1A0375895786C4BB46E9565FDE0B5344766740AF268ADB32322E5C", 16)));

    /**
     * GostR341012v256PublicKey.fromEncoded checks this result for null and reports such an
     * identifier as an unsupported param set.
     */
    public static GostR341012v256ParamSet tryValueOf(ObjectIdentifier identifier)
    {
        return values.find(identifier);
    }

    /**
     * Uses the registry's require rather than find. Use tryValueOf where an unknown identifier must be
     * handled without an exception path.
     */
    public static GostR341012v256ParamSet valueOf(ObjectIdentifier identifier)
    {
        return values.require(identifier);
    }

    /**
     * Delegates to the registry filled by the register calls above; these are the sets that
     * tryValueOf and valueOf can return.
     */
    public static GostR341012v256ParamSet[] values()
    {
        return values.values();
    }

    /**
     * Fixes the length argument at 256 for every instance, whatever the curve values.
     * GostR341012v256SignatureSpi compares a key's param set getLength against its keyLength of
     * 256 and throws InvalidKeyException on a mismatch.
     */
    public GostR341012v256ParamSet(
        String name,
        ObjectIdentifier identifier,
        BigInteger p,
        BigInteger m,
        BigInteger q,
        BigInteger a,
        BigInteger b,
        BigInteger x,
        BigInteger y)
    {
        super(name, identifier, 256, p, m, q, a, b, x, y);
    }
}
