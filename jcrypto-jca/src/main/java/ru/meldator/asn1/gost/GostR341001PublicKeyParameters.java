/*
 * Restricts the shared parameter logic to six public-key parameter-set OIDs and two digest OIDs;
 * all encoding, decoding and validation happen in the superclass.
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

@ExcludeObfuscation
public class GostR341001PublicKeyParameters extends AbstractGostR3410PublicKeyParameters {
	/**
	 * Checked with contains, so membership relies on ObjectIdentifier equality; for example
	 * id_GostR3410_2001_CryptoPro_A_ParamSet with id_GostR3411_94_CryptoProParamSet passes, while
	 * the same set with id_tc26_gost3411_12_256 fails the digest check with
	 * IllegalArgumentException.
	 */
	private static final Set<ObjectIdentifier> PUBLIC_KEY_PARAMS_OIDS = new HashSet<>(
		Arrays.asList(
			GOSTObjectIdentifiers.id_GostR3410_2001_TestParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet,
			GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet
		)
	);
	private static final Set<ObjectIdentifier> DIGEST_OIDS = new HashSet<>(
		Arrays.asList(
			GOSTObjectIdentifiers.id_GostR3411_94_TestParamSet,
			GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet
		)
	);

	public GostR341001PublicKeyParameters(ObjectIdentifier publicKeyParamSet, ObjectIdentifier digestParamSet) {
		super(publicKeyParamSet, digestParamSet);
	}

	public GostR341001PublicKeyParameters(
		ObjectIdentifier publicKeyParamSet,
		ObjectIdentifier digestParamSet,
		ObjectIdentifier encryptionParamSet
	) {
		super(publicKeyParamSet, digestParamSet, encryptionParamSet);
	}

	/**
	 * Public so Asn1.decode can find this constructor by reflection; decoding errors surface as
	 * IOException.
	 */
	public GostR341001PublicKeyParameters(Asn1Reader reader) throws IOException {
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
