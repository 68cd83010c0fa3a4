/*
 * Specialises the shared GOST R 34.10 public-key parameters type for 512-bit keys by handing the
 * base class two fixed sets of object identifiers through overridden getters; each constructor
 * only forwards its identifiers or reader to the base constructor.
 */
package ru.meldator.asn1.gost;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * 512-bit GOST R 34.10-2012 parameters accept the four TC 26 512-bit param sets and only the
 * 2012 512-bit digest.
 */
@ExcludeObfuscation
public class GostR341012v512PublicKeyParameters extends AbstractGostR3410PublicKeyParameters {
	/**
	 * Static, so the set is built once at class load and every instance returns this same object
	 * from the getter.
	 */
	private static final Set<ObjectIdentifier> PUBLIC_KEY_PARAMS_OIDS = new HashSet<>(
		Arrays.asList(
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetTest,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetB,
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC
		)
	);
	/**
	 * A one-entry set, so any digest identifier other than the 512-bit one is absent from it.
	 */
	private static final Set<ObjectIdentifier> DIGEST_OIDS = new HashSet<>(
		Arrays.asList(TK26ObjectIdentifiers.id_tc26_gost3411_12_512)
	);

	public GostR341012v512PublicKeyParameters(ObjectIdentifier publicKeyParamSet, ObjectIdentifier digestParamSet) {
		super(publicKeyParamSet, digestParamSet);
	}

	public GostR341012v512PublicKeyParameters(
		ObjectIdentifier publicKeyParamSet,
		ObjectIdentifier digestParamSet,
		ObjectIdentifier encryptionParamSet
	) {
		super(publicKeyParamSet, digestParamSet, encryptionParamSet);
	}

	/**
	 * Decoding of the encoded parameters is left wholly to the base constructor.
	 */
	public GostR341012v512PublicKeyParameters(Asn1Reader reader) throws IOException {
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
