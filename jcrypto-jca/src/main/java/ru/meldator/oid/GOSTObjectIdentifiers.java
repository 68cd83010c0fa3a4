/*
 * Holds CryptoPro identifiers as shared constants, each derived from one root by one or two arc
 * calls. For example, id_GostR3410_2001 is the root plus component 19, so 1.2.643.2.2.19.
 */
package ru.meldator.oid;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Identifiers of RFC 4357 under 1.2.643.2.2.
 */
@ExcludeObfuscation
public final class GOSTObjectIdentifiers
{
	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static fields.
	 */
	private GOSTObjectIdentifiers()
	{
	}

	/**
	 * Static fields initialize in textual order, so this root must stay above every constant built
	 * from it; moved below them, it would still be null at their arc calls and class loading would
	 * fail with a NullPointerException.
	 */
	public static final ObjectIdentifier id_CryptoPro_algorithms = new ObjectIdentifier(1, 2, 643, 2, 2);

	/**
	 * Each arc call builds a new ObjectIdentifier over its own copied array, so constants that
	 * share the root share no mutable state.
	 */
	public static final ObjectIdentifier id_GostR3411_94_with_GostR3410_2001 = id_CryptoPro_algorithms.arc(3);
	public static final ObjectIdentifier id_GostR3411_94 = id_CryptoPro_algorithms.arc(9);
	public static final ObjectIdentifier id_HMACGostR3411_94 = id_CryptoPro_algorithms.arc(10);
	public static final ObjectIdentifier id_GostR3410_2001 = id_CryptoPro_algorithms.arc(19);
	public static final ObjectIdentifier id_Gost28147_89 = id_CryptoPro_algorithms.arc(21);
	public static final ObjectIdentifier id_Gost28147_89_MAC = id_CryptoPro_algorithms.arc(22);
	public static final ObjectIdentifier id_GostR3410_2001DH = id_CryptoPro_algorithms.arc(98);

	/**
	 * Two-level arcs append two components: arc(14).arc(0) gives 1.2.643.2.2.14.0.
	 */
	public static final ObjectIdentifier id_Gost28147_89_None_KeyMeshing = id_CryptoPro_algorithms.arc(14).arc(0);
	public static final ObjectIdentifier id_Gost28147_89_CryptoPro_KeyMeshing = id_CryptoPro_algorithms.arc(14).arc(1);

	public static final ObjectIdentifier id_GostR3411_94_TestParamSet = id_CryptoPro_algorithms.arc(30).arc(0);
	public static final ObjectIdentifier id_GostR3411_94_CryptoProParamSet = id_CryptoPro_algorithms.arc(30).arc(1);

	/**
	 * The parameter-set numbers under arc 31 run 0 to 4 and then jump to 7, exactly as written
	 * here.
	 */
	public static final ObjectIdentifier id_Gost28147_89_TestParamSet = id_CryptoPro_algorithms.arc(31).arc(0);
	public static final ObjectIdentifier id_Gost28147_89_CryptoPro_A_ParamSet = id_CryptoPro_algorithms.arc(31).arc(1);
	public static final ObjectIdentifier id_Gost28147_89_CryptoPro_B_ParamSet = id_CryptoPro_algorithms.arc(31).arc(2);
	public static final ObjectIdentifier id_Gost28147_89_CryptoPro_C_ParamSet = id_CryptoPro_algorithms.arc(31).arc(3);
	public static final ObjectIdentifier id_Gost28147_89_CryptoPro_D_ParamSet = id_CryptoPro_algorithms.arc(31).arc(4);
	public static final ObjectIdentifier id_Gost28147_89_CryptoPro_RIC_1_ParamSet = id_CryptoPro_algorithms.arc(31).arc(7);

	public static final ObjectIdentifier id_GostR3410_2001_TestParamSet = id_CryptoPro_algorithms.arc(35).arc(0);
	public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_A_ParamSet = id_CryptoPro_algorithms.arc(35).arc(1);
	public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_B_ParamSet = id_CryptoPro_algorithms.arc(35).arc(2);
	public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_C_ParamSet = id_CryptoPro_algorithms.arc(35).arc(3);
	/**
	 * The two exchange parameter sets sit under arc 36, not under arc 35 like the three parameter
	 * sets above them.
	 */
	public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_XchA_ParamSet = id_CryptoPro_algorithms.arc(36).arc(0);
	public static final ObjectIdentifier id_GostR3410_2001_CryptoPro_XchB_ParamSet = id_CryptoPro_algorithms.arc(36).arc(1);
}
