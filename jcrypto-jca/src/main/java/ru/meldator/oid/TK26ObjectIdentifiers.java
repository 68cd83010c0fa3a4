/*
 * Holds the object identifier constants of the id_tc26 tree. Every constant except the root is
 * built by calling arc(n) on a constant declared above it, and the branches are signature, digest,
 * signature-with-digest, MAC, cipher, agreement and constants. Java initialises static fields in
 * textual order and rejects forward references here, so a parent must stay above each child that
 * derives from it. The class only exposes shared immutable-by-declaration fields and has no other
 * state.
 */
package ru.meldator.oid;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class TK26ObjectIdentifiers
{
    /**
     * Private so the class is never instantiated; it only carries static constants.
     */
    private TK26ObjectIdentifiers()
    {
    }

    // id-tc26
    public static final ObjectIdentifier id_tc26 = new ObjectIdentifier(1, 2, 643, 7, 1);

    // id-tc26-algorithms
    public static final ObjectIdentifier id_tc26_algorithms = id_tc26.arc(1);

    // id-tc26-sign
    public static final ObjectIdentifier id_tc26_sign = id_tc26_algorithms.arc(1);

    /**
     * The two signature identifiers are arcs 1 and 2 under id_tc26_sign, which is reached from
     * id_tc26 by arc(1) and then arc(1).
     */
    public static final ObjectIdentifier id_tc26_gost3410_12_256 = id_tc26_sign.arc(1);

    public static final ObjectIdentifier id_tc26_gost3410_12_512 = id_tc26_sign.arc(2);

    // id-tc26-digest
    public static final ObjectIdentifier id_tc26_digest = id_tc26_algorithms.arc(2);

    /**
     * The digest identifiers use arcs 1, 2 and 3 under id_tc26_digest, the second child of
     * id_tc26_algorithms.
     */
    public static final ObjectIdentifier id_tc26_gost3411_94 = id_tc26_digest.arc(1);

    public static final ObjectIdentifier id_tc26_gost3411_12_256 = id_tc26_digest.arc(2);

    public static final ObjectIdentifier id_tc26_gost3411_12_512 = id_tc26_digest.arc(3);

    // id-tc26-signwithdigest
    public static final ObjectIdentifier id_tc26_signwithdigest = id_tc26_algorithms.arc(3);

    /**
     * Under id_tc26_signwithdigest only arcs 2 and 3 are defined.
     */
    public static final ObjectIdentifier id_tc26_signwithdigest_gost3410_12_256 = id_tc26_signwithdigest.arc(2);

    public static final ObjectIdentifier id_tc26_signwithdigest_gost3410_12_512 = id_tc26_signwithdigest.arc(3);

    // id-tc26-mac
    public static final ObjectIdentifier id_tc26_mac = id_tc26_algorithms.arc(4);

    /**
     * The two MAC identifiers are arcs 1 and 2 under id_tc26_mac, arc 4 of the algorithms branch.
     */
    public static final ObjectIdentifier id_tc26_hmac_gost_3411_12_256 = id_tc26_mac.arc(1);

    public static final ObjectIdentifier id_tc26_hmac_gost_3411_12_512 = id_tc26_mac.arc(2);

    // id-tc26-cipher
    public static final ObjectIdentifier id_tc26_cipher = id_tc26_algorithms.arc(5);

    // id-tc26-agreement
    public static final ObjectIdentifier id_tc26_agreement = id_tc26_algorithms.arc(6);

    /**
     * The agreement identifiers are arcs 1 and 2 under arc 6 of the algorithms branch.
     */
    public static final ObjectIdentifier id_tc26_agreement_gost_3410_12_256 = id_tc26_agreement.arc(1);

    public static final ObjectIdentifier id_tc26_agreement_gost_3410_12_512 = id_tc26_agreement.arc(2);

    // id-tc26-constants
    public static final ObjectIdentifier id_tc26_constants = id_tc26.arc(2);

    // id-tc26-sign-constants
    public static final ObjectIdentifier id_tc26_sign_constants = id_tc26_constants.arc(1);

    /**
     * The parameter-set trees hang from id_tc26_constants (arc 2 of the root), a branch separate
     * from id_tc26_algorithms (arc 1).
     */
    public static final ObjectIdentifier id_tc26_gost_3410_12_256_constants = id_tc26_sign_constants.arc(1);

    public static final ObjectIdentifier id_tc26_gost_3410_12_512_constants = id_tc26_sign_constants.arc(2);

    /**
     * The test parameter set takes arc 0, below sets A to C at arcs 1 to 3.
     */
    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetTest = id_tc26_gost_3410_12_512_constants.arc(0);

    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetA = id_tc26_gost_3410_12_512_constants.arc(1);

    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetB = id_tc26_gost_3410_12_512_constants.arc(2);

    public static final ObjectIdentifier id_tc26_gost_3410_12_512_paramSetC = id_tc26_gost_3410_12_512_constants.arc(3);

    /**
     * The 256-bit parameter sets A to D take arcs 1 to 4 under their own constants node.
     */
    public static final ObjectIdentifier id_tc26_gost_3410_12_256_ParamSetA = id_tc26_gost_3410_12_256_constants.arc(1);

    public static final ObjectIdentifier id_tc26_gost_3410_12_256_ParamSetB = id_tc26_gost_3410_12_256_constants.arc(2);

    public static final ObjectIdentifier id_tc26_gost_3410_12_256_ParamSetC = id_tc26_gost_3410_12_256_constants.arc(3);

    public static final ObjectIdentifier id_tc26_gost_3410_12_256_ParamSetD = id_tc26_gost_3410_12_256_constants.arc(4);

    // id-tc26-digest-constants
    public static final ObjectIdentifier id_tc26_digest_constants = id_tc26_constants.arc(2);

    // id-tc26-gost-3411-94-constants
    public static final ObjectIdentifier id_tc26_gost_3411_94_constants = id_tc26_digest_constants.arc(1);

    /**
     * This constant is arc 1 of the GOST 34.11-94 constants, reached by arc(2), arc(2), arc(1),
     * arc(1) from the root.
     */
    public static final ObjectIdentifier id_tc26_gost_3411_94_paramSetA = id_tc26_gost_3411_94_constants.arc(1);

    // id-tc26-cipher-constants
    public static final ObjectIdentifier id_tc26_cipher_constants = id_tc26_constants.arc(5);

    // id-tc26-gost-28147-constants
    public static final ObjectIdentifier id_tc26_gost_28147_constants = id_tc26_cipher_constants.arc(1);

    /**
     * This constant is arc 1 under the 28147 constants, which sit under arc 5 of the constants
     * branch.
     */
    public static final ObjectIdentifier id_tc26_gost_28147_param_Z = id_tc26_gost_28147_constants.arc(1);

    // id-tc26-gostr3412-2015-Magma
    public static final ObjectIdentifier id_tc26_gostr3412_2015_magma = id_tc26_cipher.arc(1);

    /**
     * Magma hangs from id_tc26_cipher, not from the cipher constants, and its two mode identifiers
     * are arcs 1 and 2.
     */
    public static final ObjectIdentifier id_tc26_gostr3412_2015_magma_ctracpkm = id_tc26_gostr3412_2015_magma.arc(1);

    public static final ObjectIdentifier id_tc26_gostr3412_2015_magma_ctracpkm_omac = id_tc26_gostr3412_2015_magma.arc(2);

    // id-tc26-gostr3412-2015-Kuznyechik
    public static final ObjectIdentifier id_tc26_gostr3412_2015_kuznyechik = id_tc26_cipher.arc(2);

    /**
     * Kuznyechik is arc 2 of id_tc26_cipher and uses the same mode numbering as Magma: arc 1 and
     * arc 2.
     */
    public static final ObjectIdentifier id_tc26_gostr3412_2015_kuznyechik_ctracpkm = id_tc26_gostr3412_2015_kuznyechik.arc(1);

    public static final ObjectIdentifier id_tc26_gostr3412_2015_kuznyechik_ctracpkm_omac = id_tc26_gostr3412_2015_kuznyechik.arc(2);
}
