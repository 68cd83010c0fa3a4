/*
 * Holds the public-key, digest and optional encryption parameter-set OIDs of a key and converts
 * them to and from an ASN.1 SEQUENCE of up to three OBJECT IDENTIFIERs. Subclasses only supply the
 * allowed public-key and digest OID sets. Both constructors check the first two OIDs against those
 * sets, while the encryption OID is stored unchecked. write emits the OIDs in the same order the
 * reader constructor consumes them, and skips any that are null.
 */
package ru.meldator.asn1.gost;

import java.io.IOException;
import java.util.Set;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public abstract class AbstractGostR3410PublicKeyParameters implements Asn1Writable {
	private final ObjectIdentifier publicKeyParamSet;
	private final ObjectIdentifier digestParamSet;
	/**
	 * May be null; stored without a membership check and written as the last OID only when
	 * non-null.
	 */
	private final ObjectIdentifier encryptionParamSet;

	/**
	 * Leaves the encryption OID null, so write emits a two-element SEQUENCE.
	 */
	AbstractGostR3410PublicKeyParameters(
		ObjectIdentifier publicKeyParamSet,
		ObjectIdentifier digestParamSet
	) {
		this(publicKeyParamSet, digestParamSet, null);
	}

	AbstractGostR3410PublicKeyParameters(
		ObjectIdentifier publicKeyParamSet,
		ObjectIdentifier digestParamSet,
		ObjectIdentifier encryptionParamSet
	) {
		// Each OID is null-checked before its membership check, so the set lookup never receives
		// null; a rejected OID throws IllegalArgumentException before any field is assigned.
		if (publicKeyParamSet == null) throw new IllegalArgumentException("{publicKeyParamSet} is null");
		checkPublicKeyParamSet(publicKeyParamSet);
		if (digestParamSet == null) throw new IllegalArgumentException("{digestParamSet} is null");
		checkDigestParamSet(digestParamSet);
		this.publicKeyParamSet = publicKeyParamSet;
		this.digestParamSet = digestParamSet;
		this.encryptionParamSet = encryptionParamSet;
	}

	AbstractGostR3410PublicKeyParameters(Asn1Reader reader) throws IOException {
		if (reader == null) throw new IllegalArgumentException("{reader} is null");
		// Fields are read from inside the outer SEQUENCE; the first OID is mandatory and validated
		// as in the other constructor.
		Asn1Reader sequenceReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
		publicKeyParamSet = sequenceReader.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
		if (publicKeyParamSet == null) throw new IllegalArgumentException("{publicKeyParamSet} is null");
		// A disallowed OID here comes from encoded data, so the IllegalArgumentException is
		// rethrown as IOException, which Asn1.decode passes on unchanged as a decoding failure.
		try {
			checkPublicKeyParamSet(publicKeyParamSet);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		// The digest OID is optional in the encoding: if no OBJECT IDENTIFIER follows, the field
		// stays null, unlike the public constructors, which reject a null digest.
		if (sequenceReader.hasNext(Asn1Tags.OBJECT_IDENTIFIER_TAG)) {
			digestParamSet = sequenceReader.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
			if (digestParamSet == null) throw new IllegalArgumentException("{digestParamSet} is null");
			try {
				checkDigestParamSet(digestParamSet);
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		} else digestParamSet = null;
		// The encryption OID is taken as-is when another OBJECT IDENTIFIER follows.
		if (sequenceReader.hasNext(Asn1Tags.OBJECT_IDENTIFIER_TAG))
			encryptionParamSet = sequenceReader.readObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG);
		else encryptionParamSet = null;
		sequenceReader.close();
	}

	public final ObjectIdentifier getPublicKeyParamSet() {
		return publicKeyParamSet;
	}

	public final ObjectIdentifier getDigestParamSet() {
		return digestParamSet;
	}

	public final ObjectIdentifier getEncryptionParamSet() {
		return encryptionParamSet;
	}

	@Override
	public final void write(Asn1Writer writer) throws IOException {
		Asn1Writer sequenceWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
		sequenceWriter.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, publicKeyParamSet);
		// The digest and encryption OIDs are written only when present.
		if (digestParamSet != null)
			sequenceWriter.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, digestParamSet);
		if (encryptionParamSet != null)
			sequenceWriter.writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, encryptionParamSet);
		sequenceWriter.close();
	}

	/**
	 * Subclasses return static sets, which are initialized before any instance exists, so calling
	 * these from this class's constructors sees complete sets.
	 */
	protected abstract Set<ObjectIdentifier> getSuitablePublicKeyParamSets();

	protected abstract Set<ObjectIdentifier> getSuitableDigests();

	private void checkPublicKeyParamSet(ObjectIdentifier publicKeyParamSet) {
		if (!getSuitablePublicKeyParamSets().contains(publicKeyParamSet))
			throw new IllegalArgumentException(
				String.format("Public key param OID '%s' is not allowed for these parameters", publicKeyParamSet)
			);
	}

	private void checkDigestParamSet(ObjectIdentifier digestParamSet) {
		if (!getSuitableDigests().contains(digestParamSet))
			throw new IllegalArgumentException(
				String.format("Digest OID '%s' is not allowed for these parameters", digestParamSet)
			);
	}
}
