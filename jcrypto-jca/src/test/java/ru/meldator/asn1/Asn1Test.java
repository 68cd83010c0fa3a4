/*
 * Tests the ASN.1 layer in four ways: exact DER output for fixed values, encode-then-decode round
 * trips, the root writer's handling of a nested element, and rejection of malformed input. Times
 * are written as ISO-8601 instants and turned into epoch milliseconds before use.
 */
package ru.meldator.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import ru.meldator.asn1.gost.GostR341012v512PublicKey;
import ru.meldator.asn1.gost.GostR341012v512PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.GeneralName;
import ru.meldator.asn1.x509.PrivateKeyInfo;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.asn1.x509.Validity;
import ru.meldator.common.util.Hex;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;

class Asn1Test {
	/**
	 * Instant.parse accepts only ISO-8601 instants such as 2024-01-02T03:04:05Z and throws
	 * DateTimeParseException on other forms.
	 */
	private static long time(String s) {
		return Instant.parse(s).toEpochMilli();
	}

	@Test
	void encodingsMatchHandWrittenDer() throws IOException {
		// Pins the exact DER bytes of one object identifier, tag and length included.
		assertEquals("06062a8503020213", Hex.encode(Asn1.encode(GOSTObjectIdentifiers.id_GostR3410_2001)));
		// The explicit tags force UTCTime for both dates; 2024 and 2049 both lie in UTCTime's
		// two-digit year window, which under RFC 5280 runs from 1950 to 2049.
		Validity validity = new Validity(Asn1Tags.UTC_TIME_TAG, time("2024-01-02T03:04:05Z"),
			Asn1Tags.UTC_TIME_TAG, time("2049-12-31T23:59:59Z"));
		// SEQUENCE { UTCTime "240102030405Z", UTCTime "491231235959Z" }
		assertEquals("301e170d3234303130323033303430355a170d3439313233313233353935395a", Hex.encode(Asn1.encode(validity)));
	}

	@Test
	void structuresRoundTrip() throws IOException {
		// Uses the constructor without tags and a time with milliseconds; the test passes only if
		// the decoded Validity equals the original.
		Validity validity = new Validity(time("2024-01-02T03:04:05.120Z"), time("2050-01-01T00:00:00Z"));
		assertEquals(validity, Asn1.decode(Asn1.encode(validity), Validity.class));

		byte[] key = new byte[128];
		// Bytes 0 to 127 make a recognizable 128-byte key, so any shift or truncation in the
		// nested encoding shows up in the final comparison.
		for (int i = 0; i < key.length; i++) key[i] = (byte)i;
		byte[] params = Asn1.encode(new GostR341012v512PublicKeyParameters(
			TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA, TK26ObjectIdentifiers.id_tc26_gost3411_12_512));
		byte[] spki = Asn1.encode(new SubjectPublicKeyInfo(
			new AlgorithmIdentifier(TK26ObjectIdentifiers.id_tc26_gost3410_12_512, params), Asn1.encode(new GostR341012v512PublicKey(key))));
		assertEquals("3081aa", Hex.encode(spki).substring(0, 6));
		// 0xad means the whole SubjectPublicKeyInfo is 173 bytes; together with the checked
		// prefix, this pins the outer header.
		assertEquals(0xad, spki.length);
		SubjectPublicKeyInfo info = Asn1.decode(spki, SubjectPublicKeyInfo.class);
		assertEquals(TK26ObjectIdentifiers.id_tc26_gost3410_12_512, info.getAlgorithm().getIdentifier());
		assertArrayEquals(params, info.getAlgorithm().getParameters());
		// The key is itself a DER encoding wrapped inside the outer structure, so it takes a
		// second decode to get the raw bytes back.
		assertArrayEquals(key, Asn1.decode(info.getKey(), GostR341012v512PublicKey.class).getKey());
		GostR341012v512PublicKeyParameters decoded = Asn1.decode(params, GostR341012v512PublicKeyParameters.class);
		assertEquals(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA, decoded.getPublicKeyParamSet());
		assertEquals(TK26ObjectIdentifiers.id_tc26_gost3411_12_512, decoded.getDigestParamSet());
		// the digest OID is optional: SEQUENCE { OID paramSetA }
		byte[] onlyParamSet = Hex.decode("300b06092a8503070102010201");
		// Decoding and then re-encoding must give back the input byte for byte, which shows the
		// absent optional digest identifier is not added on encode.
		assertArrayEquals(onlyParamSet, Asn1.encode(Asn1.decode(onlyParamSet, GostR341012v512PublicKeyParameters.class)));

		byte[] algorithm = Asn1.encode(new AlgorithmIdentifier(GOSTObjectIdentifiers.id_Gost28147_89, null));
		// An algorithm identifier built without parameters must decode with null parameters.
		assertNull(Asn1.decode(algorithm, AlgorithmIdentifier.class).getParameters());

		byte[] privateKeyInfo = Hex.decode("3011020100300606042a030405040400010203");
		assertArrayEquals(privateKeyInfo, Asn1.encode(Asn1.decode(privateKeyInfo, PrivateKeyInfo.class)));
	}

	@Test
	void generalNamesUseStandardTags() throws Exception {
		assertEquals("81056140622e63", Hex.encode(Asn1.encode(GeneralName.newRFC822Name("a@b.c"))));
		X500Principal directory = new X500Principal("CN=Test, O=Org");
		// Each kind of general name must survive a round trip with equal value and equal hash
		// code, including a directory name built with and without its pre-encoded bytes.
		for (GeneralName name : new GeneralName[] {GeneralName.newDnsName("x.ru"), GeneralName.newIpAddress(new byte[] {10, 0, 0, 1}),
				GeneralName.newDirectoryName(directory), GeneralName.newDirectoryName(directory, directory.getEncoded()),
				GeneralName.newUniformResourceIdentifier(new URI("http://x/")),
				GeneralName.newRegisteredID(GOSTObjectIdentifiers.id_Gost28147_89)}) {
			GeneralName decoded = Asn1.decode(Asn1.encode(name), GeneralName.class);
			assertEquals(name, decoded);
			assertEquals(name.hashCode(), decoded.hashCode());
		}
	}

	@Test
	void rootWriterPassesElementsThroughAndAddsNothing() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Asn1Writer writer = new Asn1Writer(out);
		// Try-with-resources closes the nested SEQUENCE writer before the size is checked below.
		try (Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
			sequence.writeOctetString(new byte[200]);
			// While the nested writer is still open, a write on the root must fail with
			// Asn1Exception instead of interleaving bytes.
			assertThrows(Asn1Exception.class, () -> writer.writeInteger(1));
		}
		assertEquals("3081cb0481c8", Hex.encode(out.toByteArray()).substring(0, 12));
		writer.close();
		// 206 follows from DER length rules: the 200 content bytes need a tag and a two-byte
		// long-form length (203 bytes), and the SEQUENCE adds three more. So closing the root
		// writes nothing extra.
		assertEquals(206, out.size());
	}

	@Test
	void malformedInputIsRejected() {
		// a truncated element, a wrong tag, a length past the end
		assertThrows(IOException.class, () -> Asn1.decode(Hex.decode("3003"), Validity.class));
		// This input is a complete element with the wrong tag, so the test expects Asn1Exception
		// in particular, while the truncated cases on either side are only required to throw
		// IOException.
		assertThrows(Asn1Exception.class, () -> Asn1.decode(Hex.decode("0403010203"), Validity.class));
		assertThrows(IOException.class, () -> new Asn1Reader(new ByteArrayInputStream(Hex.decode("04050102"))).readOctetString());
		// a constructed BIT STRING of indefinite length without its end-of-contents octets
		assertThrows(Asn1Exception.class, () -> new Asn1Reader(new ByteArrayInputStream(Hex.decode("2380030200aa"))).readBitString());
	}
}
