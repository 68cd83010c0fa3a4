/*
 * Defines the registered GOST 28147-89 parameter sets, each pairing a 64-byte S-box with a
 * key-meshing object identifier. Every public constant is built and handed to the shared registry
 * while the class initializes. The static lookups by identifier and the values listing all read
 * from that registry. The constructor copies the S-box and derives expanded tables from it once
 * through Gost28147Engine.buildTables, so cipher code can use them without rebuilding. Public
 * getters hand out copies, while a package-private getter returns the shared expanded array
 * itself.
 */
package ru.meldator.crypto.gost28147;

import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * All fields are final and set only in the constructor. The arrays leave the class only as copies,
 * apart from getExpandedSBoxSafe.
 */
@ExcludeObfuscation
public final class Gost28147ParamSet extends ViPNetParamSet
{

	/**
	 * This field is declared above the constants because static initializers run in textual order.
	 * Each constant calls values.register during class initialization, so placing this field after
	 * them would leave it still null at that point.
	 */
	private static final Registry<Gost28147ParamSet> values = new Registry<Gost28147ParamSet>(Gost28147ParamSet.class);



	/**
	 * id-Gost28147-89-TestParamSet
	 */
	public static final Gost28147ParamSet Test = values.register(new Gost28147ParamSet(
			"id-Gost28147-89-TestParamSet",
			GOSTObjectIdentifiers.id_Gost28147_89_TestParamSet,
			new byte[]
					{
							76, (byte)222, 56, (byte)156,  41, (byte)137, (byte)239, (byte)182,
							(byte)255, (byte)235, 86, (byte)197,  94, (byte)194, (byte)155, 2,
							(byte)152, 117, 97,  59,  17,  63, (byte)137,  96,
							3, (byte)151, 12, 121, (byte)138, (byte)161, (byte)213,  93,
							(byte)226, 16, (byte)173,  67,  55,  93, (byte)179, (byte)142,
							(byte)180, 44, 119, (byte)231, (byte)205,  70, (byte)202, (byte)250,
							(byte)214, 106,  32, 31, 112, (byte)244, 30, (byte)164,
							(byte)171,  3, (byte)242,  33, 101, (byte)184,  68, (byte)216
					},
			GOSTObjectIdentifiers.id_Gost28147_89_None_KeyMeshing
	));

	/**
	 * id-Gost28147-89-CryptoPro-A-ParamSet
	 */
	public static final Gost28147ParamSet CryptoPro_A = values.register(new Gost28147ParamSet(
			"id-Gost28147-89-CryptoPro-A-ParamSet",
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet,
			new byte[]
					{
							(byte)147, (byte)238, (byte)179, 27, 103,  71, 90, (byte)218,
							62, 106, 29,  47,  41, 44, (byte)156, (byte)149,
							(byte)136, (byte)189, (byte)129, 112, (byte)186, 49, (byte)210, (byte)172,
							31, (byte)211, (byte)240, 110, 112, (byte)137, 11,  8,
							(byte)165, (byte)192, (byte)231, (byte)134,  66, (byte)242,  69, (byte)194,
							(byte)230,  91, 41,  67, (byte)252, (byte)164,  52,  89,
							(byte)203,  15, (byte)200, (byte)241,   4, 120, 127,  55,
							(byte)221,  21, (byte)174, (byte)189,  81, (byte)150, 102, (byte)228
					},
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
	));

	/**
	 * id-Gost28147-89-CryptoPro-B-ParamSet
	 */
	public static final Gost28147ParamSet CryptoPro_B = values.register(new Gost28147ParamSet(
			"id-Gost28147-89-CryptoPro-B-ParamSet",
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_B_ParamSet,
			new byte[]
					{
							(byte)128, (byte)231,  40,  80,  65, (byte)197, 115,  36,
							(byte)178,   0, (byte)194, (byte)171,  26, (byte)173, (byte)246, (byte)190,
							52, (byte)155, (byte)148, (byte)152, 93,  38,  93,  19,
							5, (byte)209, (byte)174, (byte)199, (byte)156, (byte)178, (byte)187, 49,
							41, 115,  28, 122, (byte)231,  90,  65,  66,
							(byte)163, (byte)140,   7, (byte)217, (byte)207, (byte)255, (byte)223, 6,
							(byte)219,  52, 106, 111, 104, 110, (byte)128, (byte)253,
							118, 25, (byte)233, (byte)133, (byte)254,  72,  53, (byte)236
					},
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
	));

	/**
	 * id-Gost28147-89-CryptoPro-C-ParamSet
	 */
	public static final Gost28147ParamSet CryptoPro_C = values.register(new Gost28147ParamSet(
			"id-Gost28147-89-CryptoPro-C-ParamSet",
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_C_ParamSet,
			new byte[]
					{
							16, (byte)131, (byte)140, (byte)167, (byte)177,  38, (byte)217, (byte)148,
							(byte)199, 80, (byte)187,  96, 45, 1, 1,
							(byte)133, (byte)155, 69,  72, (byte)218,  (byte)212, (byte)157, 94,
							(byte)226, 5, (byte)250,  18, 47, (byte)242, (byte)168,  36,
							14, 72, 59, (byte)151, (byte)252, 94, 114, 51,
							54, (byte)143, (byte)201, (byte)198, 81, (byte)236, (byte)215, (byte)229,
							(byte)187, (byte)169, 110, 106, 77, (byte)122, (byte)239, (byte)240,
							25, 102, 28, (byte)175, (byte)195,  51, (byte)180, 125, 120
					},
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
	));

	/**
	 * id-Gost28147-89-CryptoPro-D-ParamSet
	 */
	public static final Gost28147ParamSet CryptoPro_D = values.register(new Gost28147ParamSet(
			"id-Gost28147-89-CryptoPro-D-ParamSet",
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_D_ParamSet,
			new byte[]
					{
							(byte)251, 17, 8, 49, (byte)198, (byte)197, (byte)192, 10,
							35,  (byte)190, (byte)143, 102, (byte)164,  12, (byte)147, (byte)248,
							108,  (byte)250, (byte)210, 31, 79, (byte)231, 37, (byte)235,
							94,  96,  (byte)174, (byte)144, 2, 93, (byte)187,  36,
							119,  (byte)166, 113, (byte)220,  (byte)157, (byte)210, 58,  (byte)131,
							(byte)232, 75, 100,  (byte)197,  (byte)208, (byte)132,  87, 73,
							21,  (byte)153, 76,  (byte)183,  (byte)186, 51,  (byte)233,  (byte)173,
							(byte)137, 127, (byte)253, 82, 49, 40, 22, 126
					},
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
	));

	/**
	 * id-tc26-gost-28147-param-Z
	 */
	public static final Gost28147ParamSet TC26_Z = values.register(new Gost28147ParamSet(
			"id-tc26-gost-28147-param-Z",
			TK26ObjectIdentifiers.id_tc26_gost_28147_param_Z,
			new byte[]
					{
							(byte)198, (byte)188, 117, (byte)129, 72, 56,
							(byte)253, (byte)231, 98,  82,  95, 46,  35, (byte)129,
							(byte)166, 93, (byte)169, 45,  (byte)137, 96,
							90,  (byte)244, 18, (byte)149, (byte)181, (byte)175,
							108, 24,  (byte)156, (byte)214, (byte)218, (byte)195,
							(byte)225, (byte)231, 11, (byte)244, (byte)142, 16, (byte)151,
							79,  (byte)212, 122, 56,  (byte)186, 119, 69, (byte)225,
							6, 11,  (byte)195, (byte)180, (byte)217, 61,
							(byte)158, 67, (byte)172, (byte)240, 105, 46, 59,
							31, 11,  (byte)192, 114
					},
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
	));

	/**
	 * id-Gost28147-89-CryptoPro-RIC-1-ParamSet
	 */
	public static final Gost28147ParamSet CryptoPro_RIC_1 = values.register(new Gost28147ParamSet(
			"id-Gost28147-89-CryptoPro-RIC-1-ParamSet",
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_RIC_1_ParamSet,
			new byte[]
					{
							(byte)177,122,9,71,71,53,(byte)226,14,
							(byte)142,31,107,(byte)236,(byte)169,(byte)151,(byte)188,29,
							(byte)155,46,(byte)144,89,115,75,52,(byte)180,
							15,(byte)211,(byte)133,(byte)136,60,(byte)249,70,63,
							16,(byte)130,(byte)195,(byte)202,101,(byte)168,(byte)255,34,
							36,(byte)193,(byte)173,(byte)150,(byte)246,108,88,112,
							(byte)237,80,(byte)209,99,90,4,119,(byte)171,
							(byte)200,(byte)182,30,(byte)213,(byte)210,(byte)237,42,(byte)241
					},
			GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
	));



	/**
	 * Resolves an identifier to a registered constant through the registry's find; valueOf below
	 * goes through require instead.
	 */
	public static Gost28147ParamSet tryValueOf(ObjectIdentifier identifier)
	{
		return values.find(identifier);
	}

	public static Gost28147ParamSet valueOf(ObjectIdentifier identifier)
	{
		return values.require(identifier);
	}

	/**
	 * Lists the sets registered above, as returned by the registry.
	 */
	public static Gost28147ParamSet[] values()
	{
		return values.values();
	}



	/**
	 * The 64-byte substitution table, held as a private copy of the constructor argument.
	 */
	private final byte[] sBox;
	private final ObjectIdentifier meshing;
	/**
	 * Lookup tables derived from sBox by Gost28147Engine.buildTables. They depend only on sBox, so
	 * sets with equal S-boxes also hold equal expanded tables.
	 */
	private final int[] expandedSBox;



	public Gost28147ParamSet(String name, ObjectIdentifier identifier, byte[] sBox, ObjectIdentifier meshing)
	{
		super(name, identifier);

		// The S-box must be exactly 64 bytes; null or any other length is rejected here, after the
		// superclass constructor has already run with name and identifier.
		if (sBox == null || sBox.length != 64) throw new IllegalArgumentException("{sBox} is null or its length is not 64");
		if (meshing == null) throw new IllegalArgumentException("{meshing} is null");

		// Copying first means a caller that later changes its own array cannot alter this set. The
		// tables are built from the copy, so the two stay consistent.
		this.sBox = sBox.clone();
		this.meshing = meshing;
		expandedSBox = Gost28147Engine.buildTables(this.sBox);
	}

	/**
	 * Получить S-Box данного набора параметров
	 * @return S-Box
	 */
	public final byte[] getSBox()
	{
		// Returns a copy, so callers cannot change the S-box of a shared registered constant.
		return sBox.clone();
	}

	/**
	 * Получить расширенный S-Box данного набора параметров
	 * @return Расширенный S-Box
	 */
	public final int[] getExpandedSBox()
	{
		// Also a copy; code inside the package that only reads the tables can use
		// getExpandedSBoxSafe to skip the allocation.
		return expandedSBox.clone();
	}

	/**
	 * Получить расширенный S-Box данного набора параметров. Объект НЕ является клоном!
	 * @return Расширенный S-Box
	 */
	final int[] getExpandedSBoxSafe()
	{
		// Returns the shared array itself, so callers must treat it as read-only. Writing to it
		// would change the tables seen by every user of this constant, and would also change its
		// equals and hashCode results.
		return expandedSBox;
	}

	/**
	 * Получить идентификатор алгоритма зацепления
	 * @return Идентификатор алгоритма зацепления
	 */
	public final ObjectIdentifier getMeshing()
	{
		return meshing;
	}

	/**
	 * @return Используется ли алгоритм зацепления, принятый в криптопро?
	 */
	public final boolean isCryptoProMeshing()
	{
		// Calls equals on the fixed identifier. Every constant above except Test passes that
		// identifier, so this is true for them and false for Test.
		return GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing.equals(meshing);
	}

	@Override
	public final int hashCode()
	{
		// A 17/37 combination over the same five fields that equals compares, so equal sets get
		// equal hashes; name and identifier come from the superclass.
		int hash = 17;
		hash = 37 * hash + name.hashCode();
		hash = 37 * hash + identifier.hashCode();
		hash = 37 * hash + Arrays.hashCode(sBox);
		hash = 37 * hash + Arrays.hashCode(expandedSBox);
		hash = 37 * hash + meshing.hashCode();
		return hash;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj instanceof Gost28147ParamSet)
		{
			Gost28147ParamSet gost = (Gost28147ParamSet)obj;
			// All five fields must match, and the arrays are compared by content rather than by
			// reference. The class is final, so instanceof here can only match this exact class.
			return name.equals(gost.name) && identifier.equals(gost.identifier) &&
					Arrays.equals(sBox, gost.sBox) && Arrays.equals(expandedSBox, gost.expandedSBox) &&
					meshing.equals(gost.meshing);
		}
		return false;
	}
}
