/*
 * Defines the GOST R 34.10-2012 512-bit curve parameter sets as constants. Each is built from p,
 * m, q, a, b and a base point x, y, with the size fixed at 512. Each constant is registered by OID
 * in a static registry while the class initializes, in declaration order: Test_512, A, B, C.
 * Lookup by OID and the list of sets go through that registry. If the registry field were moved
 * below the constants, their initializers would see it still null and class initialization would
 * fail.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * The fixed parameter sets for 512-bit GOST R 34.10-2012 keys (TC 26).
 */
@ExcludeObfuscation
public final class GostR341012v512ParamSet extends GostR3410ECParamSet {
    /**
     * Declared before the constants below, which register into it as they initialize.
     */
    private static final ViPNetParamSet.Registry<GostR341012v512ParamSet> values =
            new ViPNetParamSet.Registry<GostR341012v512ParamSet>(GostR341012v512ParamSet.class);

    /**
     * The curve of the GOST R 34.10-2012 example (appendix A.2).
     */
    public static final GostR341012v512ParamSet Test_512 = values.register(new GostR341012v512ParamSet(
            "id-tc26-gost-3410-12-512-paramSetTest",
            TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetTest,
            new BigInteger("4531acd1fe0023c7550d267b6b2fee80922b14b2ffb90f04d4eb7c09b5d2d15d"
                    + "f1d852741af4704a0458047e80e4546d35b8336fac224dd81664bbf528be6373", 16),
            new BigInteger("4531acd1fe0023c7550d267b6b2fee80922b14b2ffb90f04d4eb7c09b5d2d15d"
                    + "a82f2d7ecb1dbac719905c5eecc423f1d86e25edbe23c595d644aaf187e6e6df", 16),
            new BigInteger("4531acd1fe0023c7550d267b6b2fee80922b14b2ffb90f04d4eb7c09b5d2d15d"
                    + "a82f2d7ecb1dbac719905c5eecc423f1d86e25edbe23c595d644aaf187e6e6df", 16),
            new BigInteger("7"),
            new BigInteger("1cff0806a31116da29d8cfa54e57eb748bc5f377e49400fdd788b649eca1ac43"
                    + "61834013b2ad7322480a89ca58e0cf74bc9e540c2add6897fad0a3084f302adc", 16),
            new BigInteger("24d19cc64572ee30f396bf6ebbfd7a6c5213b3b3d7057cc825f91093a68cd762"
                    + "fd60611262cd838dc6b60aa7eee804e28bc849977fac33b4b530f1b120248a9a", 16),
            new BigInteger("2bb312a43bd2ce6e0d020613c857acddcfbf061e91e5f2c3f32447c259f39b2c"
                    + "83ab156d77f1496bf7eb3351e1ee4e43dc1a18b91b24640b6dbb92cb1add371e", 16)));

    /**
     * Given the constructor's argument order, the second and third literals are m and q. Here they
     * are the same text, as they are in Test_512 and B. The p literal of this set is also the same
     * text as the p literal of C.
     */
    public static final GostR341012v512ParamSet A = values.register(new GostR341012v512ParamSet(
            "id-tc26-gost-3410-12-512-paramSetA",
            TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA,
            new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffdc7", 16),
            new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "27e69532f48d89116ff22b8d4e0560609b4b38abfad2b85dcacdb1411f10b275", 16),
            new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "27e69532f48d89116ff22b8d4e0560609b4b38abfad2b85dcacdb1411f10b275", 16),
            new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffdc4", 16),
            new BigInteger("e8c2505dedfc86ddc1bd0b2b6667f1da34b82574761cb0e879bd081cfd0b6265"
                    + "ee3cb090f30d27614cb4574010da90dd862ef9d4ebee4761503190785a71c760", 16),
            new BigInteger("3"),
            new BigInteger("7503cfe87a836ae3a61b8816e25450e6ce5e1c93acf1abc1778064fdcbefa921"
                    + "df1626be4fd036e93d75e6a50e3a41e98028fe5fc235f5b889a589cb5215f2a4", 16)));

    /**
     * As in A, the m and q literals are identical. The base point's x coordinate is the small
     * literal 2.
     */
    public static final GostR341012v512ParamSet B = values.register(new GostR341012v512ParamSet(
            "id-tc26-gost-3410-12-512-paramSetB",
            TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetB,
            new BigInteger("8000000000000000000000000000000000000000000000000000000000000000"
                    + "000000000000000000000000000000000000000000000000000000000000006f", 16),
            new BigInteger("8000000000000000000000000000000000000000000000000000000000000001"
                    + "49a1ec142565a545acfdb77bd9d40cfa8b996712101bea0ec6346c54374f25bd", 16),
            new BigInteger("8000000000000000000000000000000000000000000000000000000000000001"
                    + "49a1ec142565a545acfdb77bd9d40cfa8b996712101bea0ec6346c54374f25bd", 16),
            new BigInteger("8000000000000000000000000000000000000000000000000000000000000000"
                    + "000000000000000000000000000000000000000000000000000000000000006c", 16),
            new BigInteger("687d1b459dc841457e3e06cf6f5e2517b97c7d614af138bcbf85dc806c4b289f"
                    + "3e965d2db1416d217f8b276fad1ab69c50f78bee1fa3106efb8ccbc7c5140116", 16),
            new BigInteger("2"),
            new BigInteger("1a8f7eda389b094c2c071e3647a8940f3c123b697578c213be6dd9e6c8ec7335"
                    + "dcb228fd1edf4a39152cbcaaf8c0398828041055f94ceeec7e21340780fe41bd", 16)));

    /**
     * A twisted Edwards curve in Weierstrass form (RFC 7836); m is 4 times q.
     */
    public static final GostR341012v512ParamSet C = values.register(new GostR341012v512ParamSet(
            "id-tc26-gost-3410-12-512-paramSetC",
            TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC,
            new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffdc7", 16),
            new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "26336e91941aac0130cea7fd451d40b323b6a79e9da6849a5188f3bd1fc08fb4", 16),
            new BigInteger("3fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
                    + "c98cdba46506ab004c33a9ff5147502cc8eda9e7a769a12694623cef47f023ed", 16),
            new BigInteger("dc9203e514a721875485a529d2c722fb187bc8980eb866644de41c68e1430645"
                    + "46e861c0e2c9edd92ade71f46fcf50ff2ad97f951fda9f2a2eb6546f39689bd3", 16),
            new BigInteger("b4c4ee28cebc6c2c8ac12952cf37f16ac7efb6a9f69f4b57ffda2e4f0de5ade0"
                    + "38cbc2fff719d2c18de0284b8bfef3b52b8cc7a5f5bf0a3c8d2319a5312557e1", 16),
            new BigInteger("e2e31edfc23de7bdebe241ce593ef5de2295b7a9cbaef021d385f7074cea043a"
                    + "a27272a7ae602bf2a7b9033db9ed3610c6fb85487eae97aac5bc7928c1950148", 16),
            new BigInteger("f5ce40d95b5eb899abbccff5911cb8577939804d6527378b8c108c3d2090ff9b"
                    + "e18e2d33e3021ed2ef32d85822423b6304f726aa854bae07d0396e9a9addc40f", 16)));

    /**
     * Delegates to the registry's find. Its result for an unknown identifier is whatever find
     * gives.
     */
    public static GostR341012v512ParamSet tryValueOf(ObjectIdentifier identifier) {
        return values.find(identifier);
    }

    /**
     * Differs from tryValueOf only in calling require on the same registry instead of find.
     */
    public static GostR341012v512ParamSet valueOf(ObjectIdentifier identifier) {
        return values.require(identifier);
    }

    /**
     * Inside this method, the bare name values refers to the static registry field, not to this
     * method. Java keeps field and method names apart, and a name without parentheses resolves to
     * a variable.
     */
    public static GostR341012v512ParamSet[] values() {
        return values.values();
    }

    /**
     * The public constructor only forwards its arguments. Any checking of them happens in
     * GostR3410ECParamSet.
     */
    public GostR341012v512ParamSet(String name, ObjectIdentifier identifier,
                                   BigInteger p, BigInteger m, BigInteger q,
                                   BigInteger a, BigInteger b,
                                   BigInteger x, BigInteger y) {
        // The size is always 512 here. That is why the 512-bit generator's checkParameterSpec
        // finds nothing to check.
        super(name, identifier, 512, p, m, q, a, b, x, y);
    }
}
