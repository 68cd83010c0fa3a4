/*
 * Holds the GOST R 34.10-2001 elliptic curve parameter sets as static constants. Each constant is
 * built from a name, an object identifier and the curve numbers. It is then handed to the shared
 * registry, and the object that register returns is what the field stores. The three static lookup
 * methods all delegate to that same registry. Calling any of them triggers class initialization,
 * which finishes before the method body runs. As a result, all six sets defined here have been
 * passed to register before any lookup takes place.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

/**
 * The constructor is public and does not register anything itself. An instance built outside this
 * class reaches the registry only if it is passed to values.register, so the lookups below see
 * exactly what was registered.
 */
@ExcludeObfuscation
public final class GostR341001ParamSet
        extends GostR3410ECParamSet {
    /**
     * Delegates to the registry's find method with the identifier unchanged. It differs from
     * valueOf only in calling find instead of require, so any difference in how an unknown
     * identifier is handled comes from the registry.
     */
    public static GostR341001ParamSet tryValueOf(ObjectIdentifier identifier) {
        return values.find(identifier);
    }

    /**
     * Same lookup as tryValueOf, but it goes through the registry's require method. Use it where
     * the caller needs the stricter of the two registry calls.
     */
    public static GostR341001ParamSet valueOf(ObjectIdentifier identifier) {
        return values.require(identifier);
    }

    /**
     * Delegates to the registry, which by this point has been given all six sets declared in this
     * class: Test, CryptoPro_A, CryptoPro_B, CryptoPro_C, CryptoPro_XchA and CryptoPro_XchB.
     */
    public static GostR341001ParamSet[] values() {
        return values.values();
    }

    //<editor-fold defaultstate="collapsed" desc="Тестовые параметры (Test)">

    /**
     * <p>Тестовые параметры ГОСТ Р 34.10-2001.</p>
     *
     * <table>
     * <caption>Параметры эллиптической кривой</caption>
     * <tr><td>p</td><td>= (0x) 8000000000000000000000000000000000000000000000000000000000000431</td></tr>
     * <tr><td>m</td><td>= (0x) 8000000000000000000000000000000150FE8A1892976154C59CFC193ACCF5B3</td></tr>
     * <tr><td>q</td><td>= (0x) 8000000000000000000000000000000150FE8A1892976154C59CFC193ACCF5B3</td></tr>
     * <tr><td>a</td><td>= (0x) 07</td></tr>
     * <tr><td>b</td><td>= (0x) 5FBFF498AA938CE739B8E022FBAFEF40563F6E6A3472FC2A514C0CE9DAE23B7E</td></tr>
     * <tr><td>x</td><td>= (0x) 2</td></tr>
     * <tr><td>y</td><td>= (0x) 08E2A8A0E65147D4BD6316030E16D19C85C97F0A9CA267122B96ABBCEA7E8FC8</td></tr>
     * </table>
     */
    public static final GostR341001ParamSet Test;
    /**
     * Static initialization runs in textual order. The static block must stay above every
     * values.register field initializer, otherwise values is still null there and registration
     * fails.
     */
    private static final ViPNetParamSet.Registry<GostR341001ParamSet> values;

    static {
        // The registry is created with this class object before Test is registered in the same
        // block. Test is a blank static final field, so the language requires it to be assigned
        // exactly once, and that assignment happens here rather than at its declaration. Test also
        // uses a = 7, unlike the CryptoPro sets, and its generator x is 2.
        values = new ViPNetParamSet.Registry<>(GostR341001ParamSet.class);

        // Constructor argument order is name, OID, p, m, q, a, b, x, y. In every set here m equals
        // q.
        Test = GostR341001ParamSet.values.register(
                new GostR341001ParamSet("id-GostR3410-2001-TestParamSet",
                        GOSTObjectIdentifiers.id_GostR3410_2001_TestParamSet,
                        new BigInteger("8000000000000000000000000000000000000000000000000000000000000431", 16),
                        new BigInteger("8000000000000000000000000000000150fe8a1892976154c59cfc193accf5b3", 16),
                        new BigInteger("8000000000000000000000000000000150fe8a1892976154c59cfc193accf5b3", 16),
                        new BigInteger("7"),
                        new BigInteger("5fbff498aa938ce739b8e022fbafef40563f6e6a3472fc2a514c0ce9dae23b7e", 16),
                        new BigInteger("2"),
                        new BigInteger("08e2a8a0e65147d4bd6316030e16d19c85c97f0a9ca267122b96abbcea7e8fc8", 16)));
    }

    /**
     * In each CryptoPro set a = p − 3; for example, ...fd97 − 3 = ...fd94.
     */
    public static final GostR341001ParamSet CryptoPro_A = values.register(
            new GostR341001ParamSet("id-GostR3410-2001-CryptoPro-A-ParamSet",
                    GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet,
                    new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16),
                    new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
                    new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
                    new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd94", 16),
                    new BigInteger("166"),
                    BigInteger.ONE,
                    new BigInteger("8d91e471e0989cda27df505a453f2b7635294f2ddf23e3b122acc99c9e9f1e14", 16)
            )
    );
    /**
     * The a = p − 3 rule holds here too. The last hex digits show it: p ends in ...0c99 and a ends
     * in ...0c96, and 0xc99 − 3 = 0xc96. The generator x is 1, as in CryptoPro_A, and p again has
     * the top bit of 256 set with a small low tail.
     */
    public static final GostR341001ParamSet CryptoPro_B = values.register(
            new GostR341001ParamSet("id-GostR3410-2001-CryptoPro-B-ParamSet",
                    GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet,
                    new BigInteger("8000000000000000000000000000000000000000000000000000000000000c99", 16),
                    new BigInteger("800000000000000000000000000000015f700cfff1a624e5e497161bcc8a198f", 16),
                    new BigInteger("800000000000000000000000000000015f700cfff1a624e5e497161bcc8a198f", 16),
                    new BigInteger("8000000000000000000000000000000000000000000000000000000000000c96", 16),
                    new BigInteger("3e1af419a269a5f866a7d3c25c3df80ae979259373ff2b182f49d4ce7e1bbc8b", 16),
                    BigInteger.ONE,
                    new BigInteger("3fa8124359f96680b83d1c3eb2c070e5c545c9858d03ecfb744bf8d717717efc", 16)
            )
    );
    /**
     * The generator x is BigInteger.ZERO here, while CryptoPro_A and CryptoPro_B use 1 and Test
     * uses 2. The a = p − 3 rule still holds: p ends in ...759b and a ends in ...7598, and 0x59b −
     * 3 = 0x598. Here b is the decimal 32858, not a hex string.
     */
    public static final GostR341001ParamSet CryptoPro_C = values.register(
            new GostR341001ParamSet("id-GostR3410-2001-CryptoPro-C-ParamSet",
                    GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet,
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d759b", 16),
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d7598", 16),
                    new BigInteger("32858"),
                    BigInteger.ZERO,
                    new BigInteger("41ece55743711a8c3cbf3783cd08c0ee4d4dc440d4641a8f366e550dfdb3bb67", 16)
            )
    );
    /**
     * Same curve numbers as CryptoPro_A, registered separately under its own name and OID.
     */
    public static final GostR341001ParamSet CryptoPro_XchA = values.register(
            new GostR341001ParamSet("id-GostR3410-2001-CryptoPro-XchA-ParamSet",
                    GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet,
                    new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97", 16),
                    new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
                    new BigInteger("ffffffffffffffffffffffffffffffff6c611070995ad10045841b09b761b893", 16),
                    new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd94", 16),
                    new BigInteger("166"),
                    BigInteger.ONE,
                    new BigInteger("8d91e471e0989cda27df505a453f2b7635294f2ddf23e3b122acc99c9e9f1e14", 16)
            )
    );
    /**
     * Same curve numbers as CryptoPro_C, registered separately under its own name and OID.
     */
    public static final GostR341001ParamSet CryptoPro_XchB = values.register(
            new GostR341001ParamSet("id-GostR3410-2001-CryptoPro-XchB-ParamSet",
                    GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet,
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d759b", 16),
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aa582ca3511eddfb74f02f3a6598980bb9", 16),
                    new BigInteger("9b9f605f5a858107ab1ec85e6b41c8aacf846e86789051d37998f7b9022d7598", 16),
                    new BigInteger("32858"),
                    BigInteger.ZERO,
                    new BigInteger("41ece55743711a8c3cbf3783cd08c0ee4d4dc440d4641a8f366e550dfdb3bb67", 16)
            )
    );
    //</editor-fold>

    public GostR341001ParamSet(String name,
                               ObjectIdentifier identifier,
                               BigInteger p, BigInteger m, BigInteger q,
                               BigInteger a, BigInteger b,
                               BigInteger x, BigInteger y) {
        // Every p above has 64 hex digits with the top bit set, so it is 256 bits long, matching
        // the size passed here.
        super(name, identifier, 256, p, m, q, a, b, x, y);
    }
}
