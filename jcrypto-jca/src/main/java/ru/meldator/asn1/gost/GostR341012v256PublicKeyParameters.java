/*
 * Accepts the same six parameter sets as GostR341001PublicKeyParameters plus four tc26 sets, ten
 * in all, but exactly one digest OID; the superclass does the encoding and checks.
 */
package ru.meldator.asn1.gost;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public class GostR341012v256PublicKeyParameters extends AbstractGostR3410PublicKeyParameters {
	/**
	 * Because the 2001 sets appear here too, id_GostR3410_2001_CryptoPro_A_ParamSet paired with
	 * id_tc26_gost3411_12_256 is accepted by this class, while GostR341001PublicKeyParameters
	 * rejects that digest.
	 */
	private static final Set<ObjectIdentifier> PUBLIC_KEY_PARAMS_OIDS = new HashSet<>(
		Arrays.asList(
			GOSTObjectIdentifiers.id_GostR3410_2001_TestParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetB,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetC,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetD
		)
	);
	/**
	 * A single-element set: any digest other than id_tc26_gost3411_12_256 makes the public
	 * constructors throw IllegalArgumentException and the reader constructor throw IOException.
	 */
	private static final Set<ObjectIdentifier> DIGEST_OIDS = new HashSet<>(
		Arrays.asList(TK26ObjectIdentifiers.id_tc26_gost3411_12_256)
	);

	/**
	 * The digest must be non-null here, though a decoded value may lack one.
	 */
	public GostR341012v256PublicKeyParameters(ObjectIdentifier publicKeyParamSet, ObjectIdentifier digestParamSet) {
		super(publicKeyParamSet, digestParamSet);
	}

	public GostR341012v256PublicKeyParameters(
		ObjectIdentifier publicKeyParamSet,
		ObjectIdentifier digestParamSet,
		ObjectIdentifier encryptionParamSet
	) {
		super(publicKeyParamSet, digestParamSet, encryptionParamSet);
	}

	public GostR341012v256PublicKeyParameters(Asn1Reader reader) throws IOException {
		super(reader);
	}

	@Override
	protected Set<ObjectIdentifier> getSuitablePublicKeyParamSets() {
		return PUBLIC_KEY_PARAMS_OIDS;
	}

	@Override
	protected Set<ObjectIdentifier> getSuitableDigests() {
		return DIGEST_OIDS;
	}
}
